/*
 * Calls onFriendRemoved for one friend id on one listener; FriendsModel posts it to View
 * listeners.
 */
package unnamed;

class RemovedNotifier implements Runnable {
    final FriendsModel model;
    final FriendsListener listener;
    final long friendId;

    RemovedNotifier(FriendsModel model, FriendsListener listener, long friendId) {
        this.model = model;
        this.listener = listener;
        this.friendId = friendId;
    }

    @Override
    public void run() {
        listener.onFriendRemoved(friendId);
    }
}
