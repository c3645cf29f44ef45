// Stand-in for an AdMob SDK 6.x internal (com.google.ads.internal.d): the ad manager, with the calls unnamed.AdFailureRunnable, AdLoadRunnable, AdRefreshRunnable and AdManagerRunnable make.
package com.google.ads.internal;

import com.google.ads.AdRequest;

public interface d {

	AdWebView j();

	void a(AdRequest.ErrorCode errorCode);

	void a(com.google.ads.c config);

	void u();

	void s();
}
