/*
 * Keeps navigation inside the browser's WebView and keeps the back and forward buttons in step
 * with history. Links load in the same view, load errors show a short toast, and each finished
 * page sets both arrow icons from the real history state.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import ru.melterel.plus1.sdk.MraidBrowser;

public class BrowserWebViewClient extends WebViewClient {

    final MraidBrowser browser;

    public BrowserWebViewClient(final MraidBrowser browser) {
        super();
        this.browser = browser;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading the URL in this view stops the system from handing the link
        // to another app.
        view.loadUrl(url);
        return true;
    }

    @SuppressWarnings({"deprecation"})
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Activity a = (Activity) view.getContext();
        Toast.makeText(a, "MRAID error: " + description, Toast.LENGTH_SHORT).show();
    }

    public void onPageFinished(WebView view, String url) {
        // The arrows are chosen only once loading ends, when canGoBack and canGoForward reflect
        // the new page.
        super.onPageFinished(view, url);
        ((ImageButton) browser.findViewById(ViewIds.browserBackButton)).setImageResource(view.canGoBack()
                ? DrawableIds.leftarrow : DrawableIds.unleftarrow);
        ((ImageButton) browser.findViewById(ViewIds.browserForwardButton)).setImageResource(view.canGoForward()
                ? DrawableIds.rightarrow : DrawableIds.unrightarrow);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The forward arrow is greyed as soon as any page starts; onPageFinished later restores it
        // if forward history remains.
        super.onPageStarted(view, url, favicon);
        ((ImageButton) browser.findViewById(ViewIds.browserForwardButton)).setImageResource(DrawableIds.unrightarrow);
    }
}
