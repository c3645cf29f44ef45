/*
 * Exposes the model's full friend list to FriendsListAdapter: count, items by position,
 * before-header flags, filters and applying queued updates.
 */
package unnamed;

import android.widget.BaseAdapter;

public class FriendsSource {
    protected FriendsModel model;

    public FriendsSource(FriendsModel model) {
        this.model = model;
    }

    public FilteredList createFilter(BaseAdapter adapter, String queryString, FilteredList currentAdapterFilter) {
        return model.createFilter(adapter, queryString, currentAdapterFilter, isOnlineOnly());
    }

    public Object getItem(int position) {
        return model.getFriendAt(position);
    }

    public ListEntry getFriend(long id) {
        return model.getFriend(id);
    }

    public boolean isOnlineOnly() {
        // Subclasses return true to search and show only online friends.
        return false;
    }

    public int getCount() {
       return model.getTotalCount();
    }

    public boolean isBeforeHeader(int position) {
        return model.isFriendBeforeHeader(position);
    }

    public void applyPending() {
        model.applyPendingUpdates();
    }
}
