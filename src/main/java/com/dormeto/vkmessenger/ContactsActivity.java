/*
 * Builds a three-tab screen over the shared friends model: all friends, online friends and phone
 * contacts. The two friend tabs share one item click listener and one avatar cache, and differ
 * only in the source handed to their adapters. Each of the three views is registered as a
 * friends-model listener in onCreate and removed in onDestroy. onDestroy also resets the contacts
 * view, which cancels its sync task and dismisses its dialogs. The first visible row of both
 * friend lists is saved and restored across recreation.
 */
package com.dormeto.vkmessenger;

import android.app.TabActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import unnamed.AvatarCache;
import unnamed.ContactsChatOpenListener;
import unnamed.ContactsTabContentFactory;
import unnamed.FriendsListAdapter;
import unnamed.FriendsModel;
import unnamed.FriendsSource;
import unnamed.MessengerApp;
import unnamed.OnlineFriendsSource;
import unnamed.TypefaceUtil;

public class ContactsActivity extends TabActivity {

    private FriendsModel friendsModel;
    private FriendsListView onlineView;
    private ContactsListView contactsView;
    private FriendsListView friendsView;

    /**
     * Each tab gets a white background, a custom indicator inflated from tab_top_indicator with a
     * bold caption, and content from a ContactsTabContentFactory that wraps the given view. The
     * caption string also serves as the tab tag.
     */
    private void addTab(int captionResourceId, View view) {
        view.setBackgroundColor(Color.WHITE);
        TabHost.TabSpec spec = getTabHost().newTabSpec(getString(captionResourceId));

        // The tab widget is passed as parent only for layout parameters; false leaves attaching to
        // addTab.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_top_indicator,
            getTabWidget(), false);

        TextView caption = (TextView) tabIndicator.findViewById(R.id.tab_caption);
        TypefaceUtil.applyBold(this, caption);
        caption.setText(captionResourceId);

        spec.setIndicator(tabIndicator);
        spec.setContent(new ContactsTabContentFactory(this, view));
        getTabHost().addTab(spec);
    }

    /**
     * With saved state, both friend lists jump back to their saved first visible row with zero
     * offset; a missing key reads as 0, the top. Without saved state, the first tab is selected
     * only when logged in.
     */
    private void restoreScrollPositions(Bundle state) {
        if (state != null) {
            friendsView.setSelectionFromTop(state.getInt("friendsFirstVisiblePos"), 0);
            onlineView.setSelectionFromTop(state.getInt("onlineFriendsFirstVisiblePos"), 0);
        } else {
            if (MessengerApp.getInstance().isLoggedIn()) {
                getTabHost().setCurrentTab(0);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                             WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.contacts);

        friendsModel = MessengerApp.getInstance().getFriendsModel();
        AvatarCache avatarCache = MessengerApp.getInstance().getImageLoader();
        ContactsChatOpenListener chatOpenHandler = new ContactsChatOpenListener(this, null);

        friendsView = new FriendsListView(this);
        friendsView.setAdapter(new FriendsListAdapter(this, new FriendsSource(friendsModel),
            avatarCache));
        friendsView.setOnItemClickListener(chatOpenHandler);
        friendsModel.addListener(friendsView);

        onlineView = new FriendsListView(this);
        onlineView.setAdapter(new FriendsListAdapter(this, new OnlineFriendsSource(friendsModel),
            avatarCache));
        onlineView.setOnItemClickListener(chatOpenHandler);
        friendsModel.addListener(onlineView);

        contactsView = new ContactsListView(this);
        friendsModel.addListener( contactsView );

        // The call order sets tab indexes to friends 0, online 1 and contacts 2, so
        // setCurrentTab(0) in restoreScrollPositions selects friends.
        addTab( R.string.tab_contacts_friends, friendsView );
        addTab( R.string.tab_contacts_online, onlineView );
        addTab( R.string.tab_contacts_contacts, contactsView );

        // Runs after the tabs are built, so both friend views already hold their adapters when
        // their positions are set.
        restoreScrollPositions(savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();

        contactsView.reset();
        friendsModel.removeListener(friendsView);
        friendsModel.removeListener(onlineView);
        friendsModel.removeListener(contactsView);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("friendsFirstVisiblePos", friendsView.getFirstVisiblePosition());
        outState.putInt("onlineFriendsFirstVisiblePos", onlineView.getFirstVisiblePosition());
    }

    public static void doNothing() {

    }
}
