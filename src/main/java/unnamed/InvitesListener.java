package unnamed;

/**
 * Listener of InvitesModel. View listeners are called on their own thread.
 */
public interface InvitesListener {
	/** New updates were queued; the listener applies them on its thread. */
	void onInvitesAdded();

	/** The queue was applied and the invites or suggestions changed. */
	void onInvitesChanged();
}
