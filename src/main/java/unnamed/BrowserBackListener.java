/*
 * Back button handler for the browser. It finds the WebView by id and goes one page back only when
 * history allows, so a tap on the first page does nothing.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserBackListener implements View.OnClickListener {

    final MraidBrowser browser;

    public BrowserBackListener(final MraidBrowser browser) {
        this.browser = browser;
    }

    public void onClick(View v) {
        WebView webView = (WebView) browser.findViewById(ViewIds.webView);
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }
}
