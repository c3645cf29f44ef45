/*
 * Callback, named onResized, that is given the MraidView concerned.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface ShowListener
{
	public void onResized(final MraidView view);
}
