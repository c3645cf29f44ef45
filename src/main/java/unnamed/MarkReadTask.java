package unnamed;

import android.os.AsyncTask;
import android.util.Log;

/**
 * On a background thread, sends the chat's comma-separated unread IDs to the API's
 * markMessagesRead; failures are logged and the result is always null.
 */
public class MarkReadTask extends AsyncTask {
	final ChatHistoryAdapter owner;
	
	public MarkReadTask(ChatHistoryAdapter owner) {
		this.owner = owner;
	}
	
	protected Void markRead(Void... args) {
		try {
			MessengerApp.getInstance().getApi().markMessagesRead(owner.chat.getUnreadIdsString());
		} catch (Throwable e) {
			Log.e("ChatHistoryListAdapter", "Failed to mark messages read!", e);
		}
		return null;
	}
	
	@Override
	protected Object doInBackground(Object[] args) {
		return markRead();
	}
	
}
