// Stand-in for an AdMob SDK 6.x internal (com.google.ads.e): an ad holder whose ad manager unnamed.AdRefreshRunnable and AdManagerRunnable reach through b(e).
package com.google.ads;

import com.google.ads.internal.d;

public abstract class e {

	protected abstract d b();

	public static d b(e holder) {
		return holder.b();
	}
}
