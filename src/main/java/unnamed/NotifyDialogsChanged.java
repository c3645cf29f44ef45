/*
 * Runnable that a listener which is a view posts to itself, so that its onQueueApplied callback
 * runs on the UI thread instead of the caller's.
 */
package unnamed;

class NotifyDialogsChanged implements Runnable {

    final DialogsListener listener;

    final DialogsStore owner;

    NotifyDialogsChanged(final DialogsStore owner,
            final DialogsListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.onQueueApplied();
    }
    
}
