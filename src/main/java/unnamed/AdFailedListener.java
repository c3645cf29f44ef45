package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ads.AdView;
import com.mopub.mobileads.MoPubView;

/**
 * Hides the MoPub view when no ad came, so no empty banner space stays.
 */
public class AdFailedListener implements MoPubView.OnAdFailedListener {
	private final AdView adView;

	public AdFailedListener(AdView adView) {
		this.adView = adView;
	}

	@Override
	public void OnAdFailed(MoPubView m) {
		AdView.getMopubView(adView).setVisibility(View.GONE);
	}
}
