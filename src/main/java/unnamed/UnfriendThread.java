package unnamed;

/**
 * Deletes a friend or declines his friend request.
 */
public class UnfriendThread extends Thread {
	private long uid;
	private UnfriendCallback callback;

	public UnfriendThread(final long uid,
			final UnfriendCallback callback) {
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
			// Result 1 means deleted and 2 means declined. Anything else is reported as a failure with
			// a null cause. callback must not be null, and it runs on this thread.
			switch (MessengerApp.getInstance().getApi().deleteFriend(
					Long.valueOf(uid))) {
				case 1 :
					callback.onFriendDeleted(uid);
					break;
				case 2 :
					callback.onRequestDeclined(uid);
					break;
				default :
					callback.onUnfriendFailed(uid, null);
			}
		} catch (final Throwable t) {
			callback.onUnfriendFailed(uid, t);
		}
	}
}
