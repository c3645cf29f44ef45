package unnamed;

import android.util.Log;

/**
 * Saves the title keyed by chatId on its own thread. Fields are read at run time, so a later
 * value may be written.
 */
class ChatTitleSaver extends Thread {
	
	final Chat chat;
	
	ChatTitleSaver(Chat chat) {
		this.chat = chat;
	}
	
	@Override
	public void run() {
		try {
			MessengerApp.getInstance().getDatabase().updateChatTitle(
					this.chat.chatId, this.chat.title);
		} catch (Throwable e) {
			Log.e(Chat.TAG, "Failed to update chat title in DB!", e);
		}
	}
	
}
