// Stand-in for an AdMob SDK 6.x internal (com.google.ads.internal.f): an ad layout that unnamed.AdFailureRunnable resets with a().
package com.google.ads.internal;

public interface f {

	void a();
}
