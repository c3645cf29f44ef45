/*
 * Runnable that, when run, calls the static c.a(adManager) and hands the ad to a() on the object
 * that call returns.
 */
package unnamed;

public class AdLoadRunnable implements Runnable
{
	final com.google.ads.internal.c adManager;
	final com.google.ads.c ad;

	public AdLoadRunnable(com.google.ads.internal.c adManager, com.google.ads.c ad)
	{
		this.adManager = adManager;
		this.ad = ad;
	}

	@Override
	public void run()
	{
		com.google.ads.internal.c.a(adManager).a(ad);
	}
}
