/*
 * Loads avatars in the friends list only while scrolling is slow. Idle or touch scrolling turns
 * image loading on in the adapter, and a fling turns it off. When loading is on, each visible
 * entry without an avatar is requested from the image loader. A non-placeholder result is kept on
 * the entry and drawn into its row.
 */
package unnamed;

import android.view.View;
import android.widget.AbsListView;

import com.dormeto.vkmessenger.FriendsList;

public class FriendsScrollListener implements AbsListView.OnScrollListener {
    final FriendsList list;

    public FriendsScrollListener(FriendsList friendsList) {
        list = friendsList;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean enabled = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        ((FriendsListAdapter) list.getAdapter()).setLoadImages(enabled);
        if (enabled) {
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                ListEntry entry = (ListEntry) list.getItemAtPosition(i);
                if (entry.avatar == null) {
                    ContactPhotos loaded = FriendsList.getImageLoader(list).requestAvatar(entry.getId(), list, true);
                    if (loaded != null && !FriendsList.getImageLoader(list).isPlaceholder(loaded)) {
                        entry.avatar = loaded.photo;
                        // Children are indexed from the first visible position, so position i is
                        // child i - first; with first 10, i 12 is child 2. A row without a holder
                        // is redrawn through the adapter's getView.
                        View rowView = list.getChildAt(i - first);
                        FriendViewHolder holder = (FriendViewHolder) rowView.getTag();
                        if (holder == null)
                            list.getAdapter().getView(i, rowView, list);
                        else
                            holder.avatar.setImageBitmap(entry.avatar);
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


}
