/*
 * Callback given the MraidView once it is ready; MraidWebViewClient calls it after the first page
 * load.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface ReadyListener
{
	void onReady(MraidView view);
}
