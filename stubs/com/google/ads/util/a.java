// Stand-in for an AdMob SDK 6.x internal (com.google.ads.util.a): assertions (unnamed.AdapterDestroyer).
package com.google.ads.util;

public final class a {

	public static void b(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("Assertion failed: object is null");
		}
	}
}
