// Stand-in for the AdMob SDK 6.x com.google.ads.AdRequest; only its nested ErrorCode type is named (unnamed.AdFailureRunnable).
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
	}
}
