package unnamed;

/**
 * Listener of DialogsStore. View listeners are called on their own thread.
 */
public interface DialogsListener {
	/** New updates were queued; the listener applies them on its thread. */
	void onFriendsChanged();

	/** The queue was applied and the dialogs changed. */
	void onQueueApplied();
}
