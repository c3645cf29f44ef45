/*
 * Shows the full friends list so the user can pick one, and sends item clicks to a
 * FriendPickerItemClickListener. The list view is registered on the shared friends model in
 * onCreate and removed in onDestroy, so model changes reload it only while this screen exists.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.os.Bundle;

import unnamed.AvatarCache;
import unnamed.FriendPickerItemClickListener;
import unnamed.FriendsListAdapter;
import unnamed.FriendsModel;
import unnamed.FriendsSource;
import unnamed.MessengerApp;

public class FriendPickerActivity extends Activity {

    private FriendsListView friendsView;
    private FriendsModel friendsModel;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.friend_picker );

        Top top = (Top) findViewById(R.id.friends_picker_top);
        top.setText(getString(R.string.friends));

        // The layout must declare this id as a FriendsListView, or the cast fails.
        friendsView = (FriendsListView) findViewById(R.id.friends_picker_list);

        friendsModel = MessengerApp.getInstance().getFriendsModel();
        AvatarCache avatarCache = MessengerApp.getInstance().getImageLoader();
        friendsView.setAdapter(new FriendsListAdapter(this,
                new FriendsSource(friendsModel), avatarCache));
        friendsModel.addListener(friendsView);

        friendsView.setOnItemClickListener(new FriendPickerItemClickListener(this));
    }

    public void onDestroy() {
        super.onDestroy();
        friendsModel.removeListener(friendsView);
    }
}
