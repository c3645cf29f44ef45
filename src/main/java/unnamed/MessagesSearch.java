/*
 * Message search state: startTask builds a SearchMessagesTask with the current offset, which
 * load() resets to 0, and executeTask runs it. getTask returns that task so cancel() can stop it,
 * and the state starts with no items.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

class MessagesSearch extends SearchState {

    final DialogsListAdapter dialogsAdapter;

    private SearchMessagesTask task;

    MessagesSearch(final DialogsListAdapter adapter,
            final String filter) {
        super(adapter, filter, null, true);
        dialogsAdapter = adapter;
    }

    @Override
    protected AsyncTask getTask() {
        return this.task;
    }

    @Override
    protected void startTask(String filter, final List items,
            ChatRefreshable refreshable) {
        this.task = new SearchMessagesTask(dialogsAdapter, filter, this.offset,
                refreshable);
    }

    @Override
    protected void executeTask() {
        task.execute();
    }

}
