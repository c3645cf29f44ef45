/*
 * Runnable that a listener which is a view posts to itself, so that onFriendsChanged runs on the
 * UI thread rather than the caller's.
 */
package unnamed;

class NotifyNewDialogs implements Runnable {

    final DialogsListener listener;

    final DialogsStore owner;

    NotifyNewDialogs(final DialogsStore owner, final DialogsListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.onFriendsChanged();
    }
    
}
