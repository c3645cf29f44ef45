/*
 * A friends list whose rows get their avatars filled in as the avatar cache finishes loading them.
 * Filtering and clearing are forwarded to the FriendsListAdapter, and a FriendsScrollListener is
 * attached at construction.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import unnamed.AvatarCache;
import unnamed.AvatarCallback;
import unnamed.FriendViewHolder;
import unnamed.FriendsListAdapter;
import unnamed.FriendsScrollListener;
import unnamed.ListEntry;
import unnamed.MessengerApp;

public class FriendsList extends ListView
                         implements AvatarCallback {

    private AvatarCache imageLoader;

    public FriendsList(Context context) {
        super(context);
        init(context);
    }
    
    public FriendsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {

        imageLoader = MessengerApp.getInstance().getImageLoader();

        setVerticalFadingEdgeEnabled(false);
        setDividerHeight(0);
        setDivider(null);
        setCacheColorHint(context.getResources().getColor(R.color.list_bg));
        setOnScrollListener(new FriendsScrollListener(this));
    }

    public void resetAdapter() {
        ((FriendsListAdapter) getAdapter()).clearFilter();
    }

    public void onAvatarReady(long avatarId) {

        int startIndex = getFirstVisiblePosition();
        int endIndex = getLastVisiblePosition();

        // Unlike the contacts list, this loop has no break, so every visible row with the matching
        // id is updated.
        for (int i = startIndex; i <= endIndex; i++) {

            ListEntry item = (ListEntry) getItemAtPosition(i);
            if (item.getId().longValue() == avatarId) {

                // The bitmap is stored on the entry itself, not only on the view.
                item.avatar = imageLoader.getAvatar(avatarId, this).photo;

                // The child index is the position minus the first visible position; with rows 4 to
                // 9 visible, position 6 is child 2.
                View view = getChildAt(i - startIndex);
                FriendViewHolder holder = (FriendViewHolder) view.getTag();
                if (holder == null) {
                    // A view with no holder tag is rebound by passing it to getView as the view to
                    // reuse.
                    getAdapter().getView(i, view, this);
                } else {
                    holder.avatar.setImageBitmap(item.avatar);
                }
            }
        }
    }    

    public void filter(CharSequence search) {
        ((FriendsListAdapter) getAdapter()).applyFilter(search);
    }

    public static AvatarCache getImageLoader(FriendsList l) {
        return l.imageLoader;
    }
}
