/*
 * Reload button handler that finds the browser's WebView by id and reloads the current page on
 * every click, with no history check.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserReloadListener implements View.OnClickListener {

    final MraidBrowser browser;

    public BrowserReloadListener(final MraidBrowser browser) {
        this.browser = browser;
    }

    public void onClick(View v) {
        ((WebView) browser.findViewById(ViewIds.webView)).reload();
    }
}
