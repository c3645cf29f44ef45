/*
 * Packages a single showInterstitial call on a mediation adapter as a Runnable. Any Throwable from
 * the adapter is caught and passed to com.google.ads.util.b.b with a message that includes ad.g(),
 * so it never escapes run.
 */
package unnamed;

import com.google.ads.mediation.MediationInterstitialAdapter;

public class AdInterstitialRunnable implements Runnable {

    final MediationInterstitialAdapter adapter;
    final com.google.ads.h ad;

    public AdInterstitialRunnable(final com.google.ads.h ad, final MediationInterstitialAdapter adapter) {
        this.ad = ad;
        this.adapter = adapter;
    }

    public void run() {
        try {
            adapter.showInterstitial();
        } catch (Throwable th) {
            com.google.ads.util.b.b("Error while telling adapter (" + ad.g() + ") ad to show interstitial: ", th);
        }
    }
}
