package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ads.AdView;
import com.mopub.mobileads.MoPubView;

/**
 * Shows the MoPub view (hidden until then) once it has an ad.
 */
public class AdLoadedListener implements MoPubView.OnAdLoadedListener {
	private final AdView adView;

	public AdLoadedListener(AdView adView) {
		this.adView = adView;
	}

	@Override
	public void OnAdLoaded(MoPubView m) {
		AdView.getMopubView(adView).setVisibility(View.VISIBLE);
	}
}
