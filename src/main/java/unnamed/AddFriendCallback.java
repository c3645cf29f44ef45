package unnamed;

/**
 * Invoked by the {@link AddFriendThread} when a friend request is sent or accepted.
 */
public interface AddFriendCallback {
	void onInvitationSent(long uid);

	void onInvitationAccepted(long uid);

	/**
	 * t is null when the API returned an unrecognised result rather than throwing.
	 */
	void onAddFriendFailed(long uid, Throwable t);
}
