/*
 * Runnable that tears down a failed ad load and then reports it: it destroys the given WebView,
 * calls adLayout.a(), optionally stops and hides the controller's own AdWebView, and last passes
 * errorCode to adController.a. Only webView and adLayout may be null.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.google.ads.AdRequest;
import com.google.ads.internal.AdWebView;

public class AdFailureRunnable implements Runnable
{
	private final com.google.ads.internal.d adController;
	private final AdRequest.ErrorCode errorCode;
	private final com.google.ads.internal.f adLayout;
	private final WebView webView;
	private final boolean clearWebView;

	/**
	 * Argument order differs from field order: webView comes before adLayout.
	 */
	public AdFailureRunnable(com.google.ads.internal.d adController, WebView webView, com.google.ads.internal.f adLayout, AdRequest.ErrorCode errorCode, boolean clearWebView)
	{
		this.adController = adController;
		this.webView = webView;
		this.adLayout = adLayout;
		this.errorCode = errorCode;
		this.clearWebView = clearWebView;
	}

	@Override
	public void run()
	{
		if (webView != null)
		{
			webView.stopLoading();
			webView.destroy();
		}
		if (adLayout != null)
		{
			adLayout.a();
		}
		if (clearWebView)
		{
			AdWebView adWebView = adController.j();
			adWebView.stopLoading();
			// GONE also frees the view's layout space, unlike INVISIBLE.
			adWebView.setVisibility(View.GONE);
		}
		adController.a(errorCode);
	}
}
