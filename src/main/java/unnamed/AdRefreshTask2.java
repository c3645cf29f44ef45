package unnamed;

/**
 * Holds the view passed in. run makes one call through it and returns.
 */
public class AdRefreshTask2 implements Runnable {
    final com.google.ads.e adView;
    public AdRefreshTask2(com.google.ads.e adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        com.google.ads.e.b(adView).s();

    }
}
