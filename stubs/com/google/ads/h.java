// Stand-in for an AdMob SDK 6.x internal (com.google.ads.h): a mediation adapter holder, as unnamed.AdapterDestroyer and AdInterstitialRunnable use it.
package com.google.ads;

import com.google.ads.mediation.MediationAdapter;

public abstract class h {

	/** The adapter's class name. */
	public abstract String g();

	/** Whether the adapter is there to be destroyed. */
	public abstract boolean k();

	protected abstract MediationAdapter a();

	public static MediationAdapter a(h holder) {
		return holder.a();
	}
}
