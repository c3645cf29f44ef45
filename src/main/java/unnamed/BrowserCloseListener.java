/*
 * Close button handler that finishes the browser on every click.
 */
package unnamed;

import android.view.View;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserCloseListener implements View.OnClickListener {

    public BrowserCloseListener(final MraidBrowser browser) {
        this.browser = browser;
    }

    final MraidBrowser browser;

    public void onClick(View v) {
        browser.finish();
    }

}
