package unnamed;

/**
 * Runs an action on a chat.
 */
public class ActionThread extends Thread {
	private long chatId;
	private ActionCallback callback;

	public ActionThread(final long chatId, final ActionCallback callback) {
		this.chatId = chatId;
		this.callback = callback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			// Result 1 means removed and 2 means restored. Anything else is a failure with a null
			// cause. callback must not be null, and it runs on this thread.
			switch (MessengerApp.getInstance().getApi().addFriend(
					Long.valueOf(chatId))) {
				case 1 :
					callback.onRemoved(chatId);
					break;
				case 2 :
					callback.onRestored(chatId);
					break;
				default :
					callback.onActionFailed(chatId, null);
			}
		} catch (final Throwable t) {
			callback.onActionFailed(chatId, t);
		}
	}
}
