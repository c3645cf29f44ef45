package unnamed;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one name search: the prefix searched for and the matching items, filled from the
 * UI thread by a search task. A list made for a prefix that extends the previous one has that list
 * as its parent and starts as a copy of its items, which the task then narrows; a list without a
 * parent starts empty and the task adds the matches. Every change redraws the adapter.
 */
public class FilteredList {
	private final BaseAdapter adapter;
	private final String prefix;
	private final FilteredList parent;
	/** Guarded by its own monitor: changed on the UI thread, copied on the search thread. */
	private final List items;
	private volatile boolean finished;
	private volatile boolean loading;

	FilteredList(BaseAdapter adapter, String prefix, FilteredList parent) {
		this.adapter = adapter;
		this.prefix = prefix;
		this.parent = parent;
		this.items = parent != null ? parent.getItems() : new ArrayList();
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public FilteredList getParent() {
		return parent;
	}

	/**
	 * True once the factory hands this list out again for the same prefix: its search has already
	 * been started.
	 */
	public boolean isLoading() {
		return loading;
	}

	void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * A running search checks this and stops.
	 */
	public void markFinished() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	public Object getItem(int position) {
		synchronized (items) {
			return items.get(position);
		}
	}

	/**
	 * Returns a copy, so a search thread can walk it while the list keeps changing.
	 */
	public List getItems() {
		synchronized (items) {
			return new ArrayList(items);
		}
	}

	public void addItem(Object item) {
		synchronized (items) {
			items.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	public void removeItem(Object item) {
		synchronized (items) {
			items.remove(item);
		}
		adapter.notifyDataSetChanged();
	}
}
