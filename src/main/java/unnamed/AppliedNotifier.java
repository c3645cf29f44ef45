/*
 * Calls onQueueApplied on one listener when run; FriendsModel posts it to listeners that are
 * Views.
 */
package unnamed;

class AppliedNotifier implements Runnable {
    final FriendsModel model;
    final FriendsListener listener;

    AppliedNotifier(FriendsModel model, FriendsListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onQueueApplied();
    }
}
