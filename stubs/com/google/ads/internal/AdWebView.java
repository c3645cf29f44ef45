// Stand-in for the AdMob SDK 6.x com.google.ads.internal.AdWebView: the WebView an ad is shown in (named by unnamed.AdFailureRunnable).
package com.google.ads.internal;

import android.content.Context;
import android.webkit.WebView;

public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
	}
}
