// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubView: a banner ad view. No ad server is
// reachable here, so loadAd shows a plain placeholder banner and reports it on the UI thread:
// loaded when an ad unit id is set, failed when none is.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView m);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView m);
	}

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private OnAdLoadedListener onAdLoadedListener;
	private OnAdFailedListener onAdFailedListener;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		this.onAdLoadedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		this.onAdFailedListener = listener;
	}

	public void loadAd() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (adUnitId == null) {
					if (onAdFailedListener != null) {
						onAdFailedListener.OnAdFailed(MoPubView.this);
					}
					return;
				}
				TextView banner = new TextView(getContext());
				banner.setText("Ad");
				banner.setGravity(Gravity.CENTER);
				removeAllViews();
				addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (onAdLoadedListener != null) {
					onAdLoadedListener.OnAdLoaded(MoPubView.this);
				}
			}
		});
	}

	/** Drops a pending load and the banner; no listener is called afterwards. */
	public void destroy() {
		uiHandler.removeCallbacksAndMessages(null);
		onAdLoadedListener = null;
		onAdFailedListener = null;
		removeAllViews();
	}
}
