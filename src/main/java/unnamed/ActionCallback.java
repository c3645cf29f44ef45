package unnamed;

/**
 * Invoked when running an action on a chat.
 */
public interface ActionCallback {
	void onRemoved(long chatId);

	void onRestored(long chatId);

	/**
	 * t is null when the API returned an unrecognised result rather than throwing.
	 */
	void onActionFailed(long chatId, Throwable t);
}
