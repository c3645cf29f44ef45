package unnamed;

import android.util.Log;

/**
 * Deletes the stored history for the chat's chatId and userId on its own thread, logging any
 * failure instead of throwing it.
 */
class HistoryClearer extends Thread {
	
	final Chat chat;
	
	HistoryClearer(Chat chat) {
		this.chat = chat;
	}
	
	@Override
	public void run() {
		try {
			MessengerApp.getInstance().getDatabase().clearHistory(this.chat.chatId, this.chat.userId);
		} catch (Throwable e) {
			Log.e(Chat.TAG, "Failed to delete message history from DB!", e);
		}
	}
	
}
