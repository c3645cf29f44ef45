package unnamed;

import android.widget.BaseAdapter;

/**
 * Gives the search result for a new prefix, reusing the previous result where it can: the same
 * prefix gives the previous list back (already loading), a longer prefix gives a list narrowed
 * from the previous one, and any other prefix a new list, after the previous one is finished.
 */
public class FilteredListFactory {

	public FilteredList obtain(BaseAdapter adapter, String prefix, FilteredList previous) {
		if (previous != null && !previous.isFinished()) {
			if (prefix.equals(previous.getPrefix())) {
				previous.setLoading(true);
				return previous;
			}
			// Matching is done in lower case, so the prefix extends the previous one in lower case.
			if (prefix.toLowerCase().startsWith(previous.getPrefix().toLowerCase())) {
				return new FilteredList(adapter, prefix, previous);
			}
		}
		// The old results and those they were narrowed from are no longer needed.
		for (FilteredList old = previous; old != null; old = old.getParent()) {
			old.markFinished();
		}
		return new FilteredList(adapter, prefix, null);
	}
}
