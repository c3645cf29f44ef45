package unnamed;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Recounts the unread messages over all dialogs: takes the total from the server's counters, as
 * LongPollThread does at connect. The total is stored and the listeners are told, so the badge is
 * redrawn.
 */
public class UnreadCountTask extends AsyncTask<Void, Void, Integer> {
	final DialogsStore store;

	public UnreadCountTask(DialogsStore store) {
		this.store = store;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			return MessengerApp.getInstance().getApi().getLongPollState("c").getJSONObject("response")
					.getJSONObject("c").optInt("messages", 0);
		} catch (Throwable e) {
			// A failed request ends it; the next change counts again.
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
