/*
 * Runnable posted to a View listener so its onInvitesChanged call runs on the UI thread.
 */
package unnamed;

class InvitesChangedNotifier implements Runnable {
	final InvitesModel model;
	final InvitesListener listener;

	InvitesChangedNotifier(InvitesModel model, InvitesListener listener) {
		this.model = model;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onInvitesChanged();
	}
}
