// Stand-in for the AdMob SDK 6.x com.google.ads.mediation.MediationAdapter: a mediation adapter (unnamed.AdapterDestroyer destroys one).
package com.google.ads.mediation;

public interface MediationAdapter {

	void destroy();
}
