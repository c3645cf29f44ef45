package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

/**
 * Reloads a chat after the server reported a change to it: its newest message carries the current
 * title, member count and members. They are applied to the dialog, whose listeners are then told
 * the chat changed, and the dialogs list is redrawn. Nothing happens for a chat not in the store
 * or when the load fails.
 */
public class DialogLoadTask extends AsyncTask<Void, Void, Conversation> {
	final DialogsStore store;
	final long chatId;

	public DialogLoadTask(DialogsStore store, long chatId) {
		this.store = store;
		this.chatId = chatId;
	}

	@Override
	protected Conversation doInBackground(Void... params) {
		Chat chat = store.getDialogByChat(chatId);
		if (chat == null) {
			return null;
		}
		try {
			List history = MessengerApp.getInstance().getApi().getHistory(chat.getUserId().longValue(), chatId, Long.valueOf(0L), 1);
			return history != null && history.size() > 0 ? (Conversation) history.get(0) : null;
		} catch (Throwable e) {
			Log.e("DialogLoadTask", "Failed to reload chat " + chatId + "!", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Conversation newest) {
		Chat chat = store.getDialogByChat(chatId);
		if (chat == null || newest == null || !newest.isChatInfo()) {
			return;
		}
		if (!newest.title.equals(chat.getTitle())) {
			chat.setTitle(newest.title);
		}
		chat.setUsersCount(newest.usersCount);
		chat.getLastMessage().chatMembers = newest.chatMembers;
		chat.notifyChatUpdated();
		store.notifyListeners();
	}
}
