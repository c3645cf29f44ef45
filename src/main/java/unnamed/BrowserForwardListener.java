/*
 * Forward button handler for the browser. It finds the WebView by id and moves one page forward
 * only when forward history exists; otherwise the click is ignored.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserForwardListener implements View.OnClickListener {

    final MraidBrowser browser;

    public BrowserForwardListener(final MraidBrowser browser) {
        this.browser = browser;
    }

    public void onClick(View v) {
        WebView webView = (WebView) browser.findViewById(ViewIds.webView);
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }
}
