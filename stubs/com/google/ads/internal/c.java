// Stand-in for an AdMob SDK 6.x internal (com.google.ads.internal.c): an ad loader whose ad manager unnamed.AdLoadRunnable reaches through a(c).
package com.google.ads.internal;

public abstract class c {

	protected abstract d a();

	public static d a(c loader) {
		return loader.a();
	}
}
