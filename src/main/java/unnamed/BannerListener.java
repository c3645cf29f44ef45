/*
 * Callback that receives a Plus1BannerView once it is ready.
 */
package unnamed;

import ru.melterel.plus1.sdk.Plus1BannerView;

public interface BannerListener
{
	void onBannerReady(Plus1BannerView banner);
}
