/*
 * Runnable posted to a View listener so its onInvitesAdded call runs on the UI thread.
 */
package unnamed;

class InvitesAddedNotifier implements Runnable {
	final InvitesModel model;
	final InvitesListener listener;

	InvitesAddedNotifier(InvitesModel model, InvitesListener listener) {
		this.model = model;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onInvitesAdded();
	}
}
