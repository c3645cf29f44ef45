package unnamed;

/**
 * Toggles membership status in conversation.
 */
public class MembershipThread extends Thread {
	private long chatId;
	private MembershipCallback callback;

	public MembershipThread(final long chatId,
			final MembershipCallback callback) {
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
			// Result 1 means joined and 2 means left. Anything else is reported as a failure with
			// a null cause. callback must not be null, and it runs on this thread.
			switch (MessengerApp.getInstance().getApi().deleteFriend(
					Long.valueOf(chatId))) {
				case 1 :
					callback.onJoined(chatId);
					break;
				case 2 :
					callback.onLeft(chatId);
					break;
				default :
					callback.onMembershipFailed(chatId, null);
			}
		} catch (final Throwable t) {
			callback.onMembershipFailed(chatId, t);
		}
	}
}
