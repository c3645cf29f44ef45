/*
 * Calls onFriendsChanged on one listener when run; FriendsModel posts it to listeners that are
 * Views.
 */
package unnamed;

class ChangedNotifier implements Runnable {
    final FriendsModel model;
    final FriendsListener listener;

    ChangedNotifier(FriendsModel model, FriendsListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onFriendsChanged();
    }
}
