// Stand-in for the Plus1 ad SDK's ru.melterel.plus1.sdk.MraidView: the WebView an MRAID ad runs in,
// with the members unnamed.MraidWebViewClient calls. Events go to the ad's script through
// window.mraidbridge; of the ad's mraid:// commands it carries out open (MraidBrowser) and close.
package ru.melterel.plus1.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.URI;

import unnamed.MraidChromeClient;
import unnamed.MraidProperty;
import unnamed.MraidWebViewClient;
import unnamed.PlacementType;
import unnamed.ReadyListener;
import unnamed.ViewState;

public class MraidView extends WebView {

	private final PlacementType placementType;
	private final DisplayController displayController = new DisplayController();
	private boolean readyFired;
	private ReadyListener onReadyListener;

	public MraidView(Context context, PlacementType placementType) {
		super(context);
		this.placementType = placementType;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new MraidWebViewClient(this, null));
		setWebChromeClient(new MraidChromeClient());
	}

	/** Whether the ready event has been fired. */
	public static boolean a(MraidView view) {
		return view.readyFired;
	}

	public static void a(MraidView view, boolean readyFired) {
		view.readyFired = readyFired;
	}

	public static DisplayController b(MraidView view) {
		return view.displayController;
	}

	public static PlacementType c(MraidView view) {
		return view.placementType;
	}

	/** Carries out an mraid://command?params URL; false for a command it does not know. */
	public static boolean a(MraidView view, URI uri) {
		String command = uri.getHost();
		if ("open".equals(command)) {
			Intent intent = new Intent(view.getContext(), MraidBrowser.class);
			intent.putExtra("extra_url", Uri.parse(uri.toString()).getQueryParameter("url"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
			return true;
		}
		if ("close".equals(command)) {
			view.setVisibility(GONE);
			return true;
		}
		Log.d("MraidView", "Unknown MRAID command: " + command);
		return false;
	}

	/** Fires a change event for the property. */
	public void a(MraidProperty property) {
		injectJavaScript("window.mraidbridge.fireChangeEvent({" + property.toJsonPair() + "});");
	}

	/** Fires the ready event. */
	public void a() {
		injectJavaScript("window.mraidbridge.fireReadyEvent();");
	}

	public ReadyListener getOnReadyListener() {
		return onReadyListener;
	}

	public void setOnReadyListener(ReadyListener listener) {
		this.onReadyListener = listener;
	}

	private void injectJavaScript(String js) {
		loadUrl("javascript:" + js);
	}

	public class DisplayController {

		/** Sends the ad its starting state: the default view state and the view's size. */
		public void c() {
			float density = getResources().getDisplayMetrics().density;
			injectJavaScript("window.mraidbridge.fireChangeEvent({state: '" + ViewState.DEFAULT.name().toLowerCase()
					+ "', size: {width: " + (int) (getWidth() / density) + ", height: " + (int) (getHeight() / density) + "}});");
		}
	}
}
