package unnamed;

/**
 * Invoked as soon as avatar is loaded, and ready to be used for UI rendering.
 */
public interface AvatarCallback {
	/**
	 * id is the chat id for chat avatars and the user id otherwise. Runs off the UI thread unless
	 * the callback is a View.
	 */
	void onAvatarReady(long id);
}
