/*
 * Wraps a MoPub banner, inflated from the ad layout, inside a LinearLayout. The banner starts
 * hidden. loadAd sets its unit id, attaches failed and loaded listeners that are each given this
 * AdView, and requests an ad. destroyAd releases the banner and drops the reference, so later
 * loadAd calls do nothing. The static getMopubView exposes the private inner view.
 */
package com.dormeto.vkmessenger.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mopub.mobileads.MoPubView;
import com.dormeto.vkmessenger.R;

import unnamed.AdFailedListener;
import unnamed.AdLoadedListener;

public class AdView extends LinearLayout {

    private MoPubView mopubView = null;
    private View currentView = null;

    public AdView(Context context) {
        super(context);
        initViews(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ad, this, true);

        mopubView = (MoPubView) findViewById(R.id.mopub_ad);

        // GONE keeps the empty banner from taking any space before an ad arrives.
        mopubView.setVisibility(View.GONE);
    }

    public void loadAd(String adUnitId, int timeout) {
        if (mopubView != null) {
            mopubView.setAdUnitId(adUnitId);
            mopubView.setOnAdFailedListener(new AdFailedListener(this));
            mopubView.setOnAdLoadedListener(new AdLoadedListener(this));
            currentView = mopubView;
            mopubView.loadAd();
        }
    }

    public void destroyAd() {
        try {
            if (mopubView != null) {
                mopubView.destroy();
                // With the field null, loadAd's null check skips further requests and getMopubView
                // returns null.
                mopubView = null;
            }
        }
        catch (Throwable e) {
            // A failing destroy is logged and not rethrown, so the caller's teardown goes on.
            Log.e("AdView", "Failed to destroy mopub view!", e);
        }
    }

    public static MoPubView getMopubView(AdView adView) {
        return adView.mopubView;
    }
}
