/*
 * Saves the ordered list of top friend ids to the app database on its own thread; setTopFriends
 * starts one.
 */
package unnamed;

import java.util.List;

class SaveTopFriendsThread extends Thread {
    final FriendsModel model;
    final List<Long> friends;

    SaveTopFriendsThread(FriendsModel model, List<Long> friends) {
        this.model = model;
        this.friends = friends;
    }

    @Override
    public void run() {
        MessengerApp.getInstance().getDatabase().saveTopFriends(friends);
    }
}
