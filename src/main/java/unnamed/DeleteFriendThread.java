/*
 * Deletes one friend's row from the app database on its own thread; FriendsModel starts one
 * whenever it removes a friend.
 */
package unnamed;

class DeleteFriendThread extends Thread {
    final FriendsModel model;
    final Long friendId;

    DeleteFriendThread(FriendsModel model, Long friendId) {
        this.model = model;
        this.friendId = friendId;
    }

    @Override
    public void run() {
        MessengerApp.getInstance().getDatabase().deleteUsers(new Long[]{friendId});
    }
}
