package unnamed;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Recounts the unread messages over all dialogs: the unread loaded messages of a dialog, or one
 * for a dialog whose only known message is an unread incoming last message. The total is stored
 * and the listeners are told, so the badge is redrawn.
 */
public class UnreadCountTask extends AsyncTask<Void, Void, Integer> {
	final DialogsStore store;

	public UnreadCountTask(DialogsStore store) {
		this.store = store;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			int total = 0;
			for (int i = 0; i < store.size(); i++) {
				Chat dialog = store.getDialog(i);
				int unread = dialog.getUnreadCount();
				if (unread == 0) {
					Conversation last = dialog.getLastMessage();
					if (last.messageId > 0 && !last.outgoing && !last.read) {
						unread = 1;
					}
				}
				total += unread;
			}
			return total;
		} catch (Throwable e) {
			// A dialog removed during the count ends it; the next change counts again.
			Log.e("UnreadCountTask", "Failed to count unread messages!", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer total) {
		if (total != null) {
			store.setUnreadCount(total);
			store.notifyListeners();
		}
	}
}
