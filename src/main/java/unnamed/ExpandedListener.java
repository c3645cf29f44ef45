/*
 * Callback told, with the MraidView concerned, when that view has expanded.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

public interface ExpandedListener
{
	void onExpanded(MraidView view);
}
