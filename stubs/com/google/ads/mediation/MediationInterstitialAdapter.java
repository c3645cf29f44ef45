// Stand-in for the AdMob SDK 6.x com.google.ads.mediation.MediationInterstitialAdapter: an adapter that shows interstitials (unnamed.AdInterstitialRunnable).
package com.google.ads.mediation;

public interface MediationInterstitialAdapter extends MediationAdapter {

	void showInterstitial();
}
