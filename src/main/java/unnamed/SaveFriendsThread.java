/*
 * Writes a batch of friends to the app database on its own thread; FriendsModel starts one after
 * each putFriends batch.
 */
package unnamed;

import java.util.List;

class SaveFriendsThread extends Thread {
    final FriendsModel model;
    final List<User> friends;

    SaveFriendsThread(FriendsModel model, List<User> friends) {
        this.model = model;
        this.friends = friends;
    }

    @Override
    public void run() {
        MessengerApp.getInstance().getDatabase().saveUsers(friends);
    }
}
