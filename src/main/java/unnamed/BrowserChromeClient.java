/*
 * Mirrors page load progress into the hosting Activity's title bar. The title reads Loading...
 * while loading and switches to the page URL at 100.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserChromeClient extends WebChromeClient {

    final MraidBrowser browser;

    public BrowserChromeClient(final MraidBrowser browser) {
        super();
        this.browser = browser;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        Activity a = (Activity) view.getContext();
        a.setTitle("Loading...");
        // WebView reports 0 to 100, but Activity progress runs from 0 to 10000, so for example 50
        // becomes 5000.
        a.setProgress(newProgress * 100);
        if (newProgress == 100) {
            a.setTitle(view.getUrl());
        }
    }
}
