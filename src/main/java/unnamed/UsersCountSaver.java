package unnamed;

import android.util.Log;

/**
 * Saves the users count keyed by chatId on its own thread. The value is read at run time.
 */
class UsersCountSaver extends Thread {
	
	final Chat chat;
	
	UsersCountSaver(Chat chat) {
		this.chat = chat;
	}
	
	@Override
	public void run() {
		try {
			MessengerApp.getInstance().getDatabase().updateUsersCount(this.chat.chatId, this.chat.usersCount);
		} catch (Throwable e) {
			Log.e(Chat.TAG, "Failed to update chat users count in DB!", e);
		}
	}
	
}
