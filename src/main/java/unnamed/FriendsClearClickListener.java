/*
 * A click empties the friends search input; any text watcher on that input then sees an empty
 * query.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.FriendsListView;

public class FriendsClearClickListener implements View.OnClickListener {

    final FriendsListView view;

    public FriendsClearClickListener(FriendsListView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        FriendsListView.getSearchInput(view).setText("");
    }
}
