/*
 * Dialog-only search state: startTask builds a SearchDialogsTask bound to the adapter and
 * executeTask runs it, so startTask must come first; getTask hands that same task to cancel().
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

class CachedDialogsSearch extends SearchState {

    final DialogsListAdapter dialogsAdapter;

    private SearchDialogsTask task;

    CachedDialogsSearch(final DialogsListAdapter adapter,
            final String filter, final List initial) {
        super(adapter, filter, initial, false);
        dialogsAdapter = adapter;
    }

    @Override
    protected AsyncTask getTask() {
        return this.task;
    }

    @Override
    protected void startTask(String filter, final List items,
            ChatRefreshable refreshable) {
        // load() passes null here, so the task copies the whole store.
        this.task = new SearchDialogsTask(dialogsAdapter, filter, items, refreshable);
    }

    @Override
    protected void executeTask() {
        task.execute();
    }

}
