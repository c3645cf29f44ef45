/*
 * Callback told, with the MraidView concerned, when that view has closed.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface CloseRequestListener
{
	void onClosed(MraidView view);
}
