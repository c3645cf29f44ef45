/*
 * WebViewClient for an MraidView: it logs loaded resources and errors, runs one-time setup on the
 * view after the first page finishes, and routes each URL load by scheme. A "mraid" URL goes to
 * MraidView.a as a java.net.URI. Any other URL is offered to outside apps through an ACTION_VIEW
 * intent.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import ru.melterel.plus1.sdk.MraidView;

public class MraidWebViewClient extends WebViewClient
{
	private final MraidView mraidView;

	private MraidWebViewClient(MraidView mraidView)
	{
		super();
		this.mraidView = mraidView;
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		Log.d("MraidView", "Loaded resource: " + url);
	}

	@Override
	public void onPageFinished(WebView webview, String url)
	{
		// Runs only once: the ready event is fired after the first page load
		if (!MraidView.a(mraidView))
		{
			MraidView.b(mraidView).c();

			mraidView.a(PlacementTypeProperty.create(MraidView.c(mraidView)));

			mraidView.a();

			if (null != mraidView.getOnReadyListener())
				mraidView.getOnReadyListener().onReady(mraidView);

			MraidView.a(mraidView, true);
		}
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
	{
		Log.d("MraidView", "Error: " + description);
		super.onReceivedError(webView, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url)
	{
		boolean success = true;

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		// Returning true tells the WebView the URL was handled, so it does not load the URL
		// itself.
		if (scheme.equals("mraid"))
		{
			Log.d("MraidView", "MRAID command: " + url);

			MraidView.a(mraidView, URI.create(url));
			success = true;
		}
		else
		{
			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			in.setData(Uri.parse(url));
			// NEW_TASK is required to start an activity from a context that is not an Activity.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				mraidView.getContext().startActivity(in);
			}
			catch (ActivityNotFoundException e)
			{
				// With no app to open the URL, returning false lets the WebView load it in place.
				success = false;
			}
		}

		return success;
	}

	public MraidWebViewClient(MraidView mraidView, AccessTag marker)
	{
		this(mraidView);
	}
}
