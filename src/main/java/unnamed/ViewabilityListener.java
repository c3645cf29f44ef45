/*
 * Callback given the MraidView and whether it is now visible.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface ViewabilityListener
{
	void onVisibilityChanged(MraidView view, boolean visible);
}
