/*
 * Runnable that, when run, passes its held object to e.b, then calls u on the result.
 */
package unnamed;

public class AdRefreshRunnable implements Runnable {

	final com.google.ads.e adHolder;

	public AdRefreshRunnable(com.google.ads.e adHolder){
		this.adHolder = adHolder;
	}

	@Override
	public void run() {
		com.google.ads.e.b( this.adHolder ).u();
	}
}
