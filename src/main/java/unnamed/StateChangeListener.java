/*
 * Callback given the MraidView and the ViewState it has moved to.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface StateChangeListener
{
	void onStateChanged(MraidView view, ViewState newState);
}
