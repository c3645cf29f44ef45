package unnamed;

/**
 * Invoked by the {@link UnfriendThread} to get data about
 * deleted friends and
 * declined requests.
 */
public interface UnfriendCallback {
	void onFriendDeleted(long uid);

	/**
	 * t is null when the API returned an unrecognised result rather than throwing.
	 */
	void onUnfriendFailed(long uid, Throwable t);

	void onRequestDeclined(long uid);
}
