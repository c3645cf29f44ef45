package unnamed;

/**
 * Adds a friend or accepts his friend request.
 */
public class AddFriendThread extends Thread {
	private long uid;
	private AddFriendCallback callback;

	public AddFriendThread(final long uid, final AddFriendCallback callback) {
		this.uid = uid;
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
			// Result 1 means sent and 2 means accepted. Anything else is a failure with a null
			// cause. callback must not be null, and it runs on this thread.
			switch (MessengerApp.getInstance().getApi().addFriend(
					Long.valueOf(uid))) {
				case 1 :
					callback.onInvitationSent(uid);
					break;
				case 2 :
					callback.onInvitationAccepted(uid);
					break;
				default :
					callback.onAddFriendFailed(uid, null);
			}
		} catch (final Throwable t) {
			callback.onAddFriendFailed(uid, t);
		}
	}
}
