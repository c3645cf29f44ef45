package unnamed;

/**
 * Keeps the given instance so the call can be posted and run later.
 */
public class AdRefreshRunnable implements Runnable {

	final com.google.ads.e adView;

	public AdRefreshRunnable(com.google.ads.e adView){
		this.adView = adView;
	}

	@Override
	public void run() {
		com.google.ads.e.b( this.adView ).u();
	}
}
