/*
 * Wraps a FriendsList together with a search box and a clear button, and forwards the list methods
 * callers need so the container can be used like a list. As a friends-model listener, it reloads
 * the adapter when friends change and only redraws on online, queue and removal events. Search
 * input, clearing and key presses use helper listener classes that reach in through the static
 * accessors.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import unnamed.AvatarCache;
import unnamed.FriendsClearClickListener;
import unnamed.FriendsListAdapter;
import unnamed.FriendsListener;
import unnamed.FriendsSearchKeyListener;
import unnamed.FriendsSearchWatcher;
import unnamed.MessengerApp;

public class FriendsListView extends LinearLayout implements FriendsListener {
    private EditText searchInput;
    private ImageButton searchCancelButton;
    /**
     * The time this view was built, in epoch milliseconds, read only through getCreatedTime.
     */
    private long createdTime;
    private FriendsList listView;
    private AvatarCache imageLoader;

    public FriendsListView(Context context) {
        super(context);
        init(context);
    }

    public FriendsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private final String getSearchQuery() {
        return searchInput.getText().toString().trim();
    }

    public void init(Context context) {

        imageLoader = MessengerApp.getInstance().getImageLoader();
        inflate(context, R.layout.friends_list, this);
        createdTime = System.currentTimeMillis();
        listView = (FriendsList) findViewById(R.id.friends_list);

        searchCancelButton = (ImageButton) findViewById(R.id.search_cancel_btn);
        searchCancelButton.setOnClickListener(new FriendsClearClickListener(this));

        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new FriendsSearchWatcher(this));

        // Focus goes to the list, not the search box, when the view is built.
        listView.requestFocus();
        searchInput.setOnKeyListener(new FriendsSearchKeyListener(this, context));
    }

    /**
     * Unlike the other callbacks, which only notify that data changed, this does a full reload;
     * the cast needs the adapter to be a FriendsListAdapter.
     */
    @Override
    public void onFriendsChanged() {
        ((FriendsListAdapter) listView.getAdapter()).reload();
    }

    @Override
    public void onQueueApplied() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onFriendOnlineChanged(long friendId) {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onFriendRemoved(long friendId) {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public static EditText getSearchInput(FriendsListView view) {
        return view.searchInput;
    }

    public static long getCreatedTime(FriendsListView view) {
        return view.createdTime;
    }

    public static ImageButton getSearchCancelButton(FriendsListView view) {
        return view.searchCancelButton;
    }

    public static String getQuery(FriendsListView view) {
        return view.getSearchQuery();
    }

    public static FriendsList getListView(FriendsListView view) {
        return view.listView;
    }

    /**
     * @see FriendsList#getFirstVisiblePosition()
     */
    public int getFirstVisiblePosition() {
        // ContactsActivity saves this value for each friend tab in onSaveInstanceState.
        return listView.getFirstVisiblePosition();
    }

    /**
     * @see FriendsList#setAdapter(ListAdapter)
     */
    public void setAdapter(ListAdapter adapter) {
        // ContactsActivity and FriendPickerActivity set the adapter before registering this view
        // with the friends model, which the callbacks need because they cast the list's adapter.
        listView.setAdapter(adapter);
    }

    /**
     * @see FriendsList#setOnItemClickListener(AdapterView.OnItemClickListener)
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * @see FriendsList#setSelectionFromTop(int, int)
     */
    public void setSelectionFromTop(int position, int offset) {
        // ContactsActivity passes offset 0, which puts the saved row flush with the top of the
        // list.
        listView.setSelectionFromTop(position, offset);
    }
}
