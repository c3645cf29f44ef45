package unnamed;

/**
 * Invoked by the {@link MembershipThread} to get data about
 * joined/left
 * dialogs.
 */
public interface MembershipCallback {
	void onJoined(long chatId);

	/**
	 * t is null when the API returned an unrecognised result rather than throwing.
	 */
	void onMembershipFailed(long chatId, Throwable t);

	void onLeft(long chatId);
}
