/*
 * Filters dialogs in the background and applies the results on the UI thread. With no initial
 * list, it copies the whole store and publishes each dialog that matches the query, and each such
 * dialog is added to the current search state. With an initial list, it publishes each dialog that
 * does not match, and each is removed, narrowing the earlier results. Progress, completion and
 * cancellation each call the listener's refresh.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

class SearchDialogsTask extends AsyncTask<Void, Chat, Void> {

    private final String tag;

    private final String query;

    private ChatRefreshable listener;

    private List dialogs;

    /**
     * Set in doSearch before anything is published, and read in applyResults to choose between
     * adding and removing.
     */
    private boolean loadAll;

    final DialogsListAdapter adapter;

    SearchDialogsTask(final DialogsListAdapter adapter,
            final String query, final List initial, final ChatRefreshable listener) {
        super();
        this.adapter = adapter;
        this.tag = "SearchDialogsTask";
        this.query = query;
        this.dialogs = initial;
        this.listener = listener;
    }

    private void publishNonMatching() {
        final List<Chat> dialogs = this.dialogs;

        for (Chat d : dialogs) {
            if (!d.matchesSearch(query)) {
                publishProgress(d);
            }
        }
    }

    private void publishMatching() {
        final List<Chat> dialogs = this.dialogs;

        for (Chat item : dialogs) {
            if (item.matchesSearch(query)) {
                publishProgress(item);
            }
        }
    }

    private void notifyFinished() {
        // notify the listener, if any, that the results have changed
        if (this.listener != null) {
            this.listener.refresh();
        }
    }

    protected Void doSearch(Void... params) {
        try {
            this.loadAll = this.dialogs == null;

            if (loadAll) {
                // Read-only copy of the store's list, taken under the store's monitor.
                this.dialogs = adapter.dialogsStore.getDialogs();

                publishMatching();
            } else {
                publishNonMatching();
            }
        } catch (Throwable e) {
            // Errors are logged, and the task still returns normally, so onPostExecute refreshes
            // the listener.
            Log.e(tag, "Error occurred while running dialogs' search!", e);
        }

        return null;
    }

    public void onSearchFinished(Void result) {
        notifyFinished();
    }

    public void applyResults(Chat... dialogs) {
        adapter.lock.lock();
        try {
            // Results go to whatever state the adapter holds now; if the search was cleared, they
            // are dropped.
            if (adapter.searchState != null) {
                for (Chat dialog : dialogs) {
                    if (loadAll) {
                        adapter.searchState.addItem(dialog);
                    } else {
                        adapter.searchState.removeItem(dialog);
                    }
                }
            }
        } finally {
            adapter.lock.unlock();
        }

        notifyFinished();
    }

    /**
     * A cancelled task still refreshes the listener, so the view shows the results applied so far.
     */
    @Override
    public final void onCancelled() {
        notifyFinished();
    }

    @Override
    public final void onPostExecute(Void result) {
        onSearchFinished(result);
    }

    @Override
    public final void onProgressUpdate(Chat[] values) {
        applyResults(values);
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return doSearch(params);
    }
}
