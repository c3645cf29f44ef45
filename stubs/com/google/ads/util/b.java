// Stand-in for an AdMob SDK 6.x internal (com.google.ads.util.b): logging (unnamed.AdapterDestroyer, AdInterstitialRunnable).
package com.google.ads.util;

import android.util.Log;

public final class b {

	public static void a(String message) {
		Log.d("Ads", message);
	}

	public static void b(String message, Throwable t) {
		Log.w("Ads", message, t);
	}
}
