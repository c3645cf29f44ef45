package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Denotes the state that the list of dialogs and messages is currently in.
 * Basically the user may either want to search through the cached dialogs or
 * search for particular messages.
 *
 * {@code DialogsListAdapter} uses only one search state object at a time.
 */
abstract class SearchState {

    private String query;

    private boolean messagesMode;

    private final List items;

    private Lock lock;

    protected long offset;

    final DialogsListAdapter adapter;

    /**
     * Creates a search state, which could be used to get the results to a
     * search operation.
     *
     * @param query the target query for the search operation
     * @param initial the initial list of items that should be returned as
     *            results; may be {@code null}
     * @param messagesMode true if the state will provide messages' search
     *            results to the specified query; false if the search results
     *            should be limited to dialogs.
     */
    SearchState(final DialogsListAdapter adapter,
            final String query, final List initial,
            final boolean messagesMode) {
        this.adapter = adapter;
        // A separate lock from the items monitor; it serialises task creation in load() with
        // cancel().
        this.lock = new ReentrantLock(true);
        // Stored lower-cased, so matches() only succeeds for an already lower-cased filter.
        this.query = query.toLowerCase();
        this.messagesMode = messagesMode;
        this.offset = 0;
        if (initial != null) {
            // Copied, so later adds and removes leave the caller's list untouched.
            this.items = new ArrayList(initial);
        } else {
            this.items = new ArrayList(50);
        }
    }

    /**
     * Returns the task that performs the search operation.
     *
     * @return a task that can be cancelled to stop the search, or
     *         {@code null} if none has been created
     */
    protected abstract AsyncTask getTask();

    /**
     * Identifies and produces an object that could be displayed on the screen
     * (with the help of the current {@code DialogsListAdapter} and its linked
     * views).
     *
     * @param position the 0-based index from which the item should be drawn
     *            from the model
     * @return the item that should be rendered to the display; the type is not
     *         specified to provide freedom of which model to use
     */
    public Object getItem(int position) {
        // items is the monitor for every access. position must be below size(), or get throws
        // IndexOutOfBoundsException.
        synchronized (items) {
            return items.get(position);
        }
    }

    /**
     * Adds the specified item to the search results without checking if the
     * target has already been added.
     *
     * @param target the target to add the (resulting) dialog or message to the
     *            search state. In most cases, this is a {@link Chat} instance.
     */
    public void addItem(Object target) {
        synchronized (items) {
            items.add(target);
        }

        // Called from task progress callbacks on the main thread, so the adapter refresh also
        // happens there.
        adapter.notifyDataSetChanged();
    }

    protected abstract void startTask(String filter, final List list, ChatRefreshable refreshable);

    /**
     * Starts a new search operation for the same filter and mode but from the
     * start.
     *
     * @param refreshable notified whenever the search results change
     */
    public void load(ChatRefreshable refreshable) {
        // Always restarts from offset 0 and hands the task a null list, whatever items the
        // constructor received.
        this.lock.lock();
        try {
            this.offset = 0;
            startTask(query, null, refreshable);
            executeTask();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Checks if the specified filter equals the current one ignoring the case,
     * provided that only dialogs are searched.
     *
     * @param target the target string to check
     * @param mode is the mode to check
     * @return true if neither this state nor the specified mode searches
     *         messages and the filter equals ignoring case
     */
    public boolean matchesIgnoreCase(String target, boolean mode) {
        // True only when neither side searches messages, so message searches are never reused
        // across case changes.
        return !mode && this.messagesMode == mode && query
                .equalsIgnoreCase(target);
    }

    protected abstract void executeTask();

    /**
     * Removes the specified item from the search results thus preventing it
     * from being drawn on the display. No validation of the object type is
     * performed.
     *
     * @param target the item to be removed from the search results
     */
    public void removeItem(Object target) {
        synchronized (items) {
            // remove(Object) uses equals and drops only the first equal entry; a missing target is
            // ignored.
            items.remove(target);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Checks if the currently executing search operation is designed to search
     * among messages and the filter matches the parameter.
     *
     * @param target the filter to compare with
     * @param mode true if messages are being searched
     * @return true if this filter is being searched for in the same context
     */
    public boolean matches(String target, boolean mode) {
        // Case-sensitive comparison against the lower-cased query.
        return this.messagesMode == mode && query.equals(target);
    }

    /**
     * Returns all the items that are tracked in this search state.
     *
     * @return the items that are being rendered in this search state
     */
    public List getItems() {
        // Returns the live list, not a copy. Callers iterating it must synchronize on it, as the
        // methods here do.
        return items;
    }

    /**
     * Cancels the running task, if any, and clears the items.
     */
    public void cancel() {
        // Cancelled under the state lock so it cannot interleave with load() creating a task. The
        // items are then cleared, so the list shows nothing until new results arrive.
        this.lock.lock();
        try {
            AsyncTask task = getTask();
            if (task != null) {
                // true lets the running doInBackground be interrupted; AsyncTask then calls
                // onCancelled instead of onPostExecute.
                task.cancel(true);
            }
        } finally {
            this.lock.unlock();
        }
        synchronized (this.items) {
            this.items.clear();
        }
    }

    /**
     * The method returns the number of entries that are currently displayed in
     * the view.
     *
     * @return the number of items that the current state searches among
     */
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }
}
