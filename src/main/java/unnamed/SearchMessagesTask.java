/*
 * Fetches up to 100 messages matching the query from the API in the background, starting at the
 * given offset, and publishes them as one batch. On the UI thread the batch is added to the
 * adapter's current search state under the adapter lock. The listener is refreshed after the
 * batch, on completion and on cancellation.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

class SearchMessagesTask extends AsyncTask<Void, List, Void> {

    final DialogsListAdapter adapter;

    private long offset;

    private final String query;

    private ChatRefreshable listener;

    SearchMessagesTask(final DialogsListAdapter adapter,
            final String query, final long offset,
            final ChatRefreshable listener) {
        super();
        this.adapter = adapter;
        this.query = query;
        this.offset = offset;
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.refresh();
        }
    }

    protected Void searchMessages(Void... params) {
        try {
            // offset comes from MessagesSearch.offset, which load() sets to 0.
            this.publishProgress(MessengerApp.getInstance().getApi().searchMessages(query, this.offset, 100));
        } catch (Throwable e) {
            // A failed call publishes nothing, so the results stay empty; the error is only
            // logged.
            Log.e("DialogsListAdapter",
                    "Error occurred while searching messages!", e);
        }

        return null;
    }

    public void onSearchDone(Void result) {
        notifyListener();
    }

    public void applyMessages(List... messages) {
        adapter.lock.lock();
        try {
            // With no search state, the batch is discarded.
            if (adapter.searchState != null) {
                // Only the first published list is read, since searchMessages publishes exactly
                // one.
                for (Conversation msg : (List<Conversation>) messages[0]) {

                    adapter.searchState.addItem(msg);
                }
            }
        } finally {
            adapter.lock.unlock();
        }

        notifyListener();
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return searchMessages(params);
    }

    @Override
    public final void onCancelled() {
        notifyListener();
    }

    @Override
    public final void onPostExecute(Void result) {
        onSearchDone(result);
    }

    @Override
    public final void onProgressUpdate(List[] values) {
        applyMessages(values);
    }
}
