package unnamed;

/**
 * Holds the ad holder passed in. run makes one call through it and returns.
 */
public class AdManagerRunnable implements Runnable {
    final com.google.ads.e adHolder;
    public AdManagerRunnable(com.google.ads.e adHolder) {
        this.adHolder = adHolder;
    }

    @Override
    public void run() {
        com.google.ads.e.b(adHolder).s();

    }
}
