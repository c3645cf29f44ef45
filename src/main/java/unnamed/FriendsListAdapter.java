/*
 * Adapts a FriendsSource to an Android list of friend rows and letter section headers, and tells
 * the two apart by the sign of the entry id. Without a filter, positions go straight to the
 * source, and each entry and before-header flag is memoised per position in an ItemCache that
 * notifyDataSetChanged empties. With a filter, positions index the FilteredList's ids, which are
 * resolved through the source. A fair lock guards each read and swap of currentFilter. Rows reuse
 * FriendViewHolder tags, and avatars come from the entry, the AvatarCache or its placeholder.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dormeto.vkmessenger.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FriendsListAdapter extends BaseAdapter implements ListAdapter {
    private LayoutInflater inflater;
    protected FriendsSource source;
    protected final Lock lock = new ReentrantLock(true);
    protected AvatarCache avatars;
    protected boolean loadImages = true;
    protected volatile FilteredList currentFilter;
    /**
     * Per-position memo of entries and before-header flags for the unfiltered list.
     */
    private volatile ItemCache cache;

    public FriendsListAdapter(Context context, FriendsSource source, AvatarCache avatars) {
        this.inflater = LayoutInflater.from(context);
        this.source = source;
        this.avatars = avatars;
        // 500 is only the initial capacity; entries stay until the next clear.
        cache = new ItemCache(500);
    }

    protected Object loadItem(int position) {
        return source.getItem(position);
    }

    /**
     * Applies the model's queued friend updates through the source.
     */
    public void reload() {
        source.applyPending();
    }

    public void applyFilter(CharSequence filter) {
        lock.lock();
        try {
            // The current filter is handed to the source so the new one can be built from it; the
            // dataset notice makes the list re-read count and items.
            currentFilter = source.createFilter(this, filter.toString(), currentFilter);
            notifyDataSetChanged();
        } finally {
            lock.unlock();
        }
    }

    public void setLoadImages(boolean loadImages) {
        this.loadImages = loadImages;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public void clearFilter() {
        lock.lock();
        try {
            if (currentFilter != null) {
                // Marking the old filter finished makes a search still running on it stop
                // publishing.
                currentFilter.markFinished();
            }
            currentFilter = null;

        } finally {
            lock.unlock();
        }
        // Called outside the lock; it also empties the position cache.
        notifyDataSetChanged();
    }

    public boolean isBeforeHeader(int position) {
        //always false, if we have filter
        lock.lock();
        try {
            if (currentFilter != null) {
                return false;
            }
        } finally {
            lock.unlock();
        }
        // A cached flag holds only until notifyDataSetChanged clears it.
        Boolean flag = cache.getFlag(position);
        if (flag != null) {
            return flag;
        }
        flag = queryBeforeHeader(position);
        cache.putFlag(position, flag);
        return flag;
    }

    protected Boolean queryBeforeHeader(int position) {
        return source.isBeforeHeader(position);
    }

    @Override
    public int getCount() {
        lock.lock();
        try {
            if (currentFilter != null) {
               return currentFilter.size();
            }
        } finally {
            lock.unlock();
        }
        return source.getCount();
    }

    @Override
    public Object getItem(int position) {
        lock.lock();
        try {
            if (currentFilter != null) {
                // Filtered positions index the filter's ids, and these lookups bypass the position
                // cache, whose keys are unfiltered positions.
                Long id = (Long) currentFilter.getItem(position);
                return source.getFriend(id);
            }
        } finally {
            lock.unlock();
        }

        // On the unfiltered path, the first request for a position loads the entry from the source
        // and later requests reuse the cached one.
        Object item = cache.getItem(position);
        if (item == null) {
            item = loadItem(position);
            cache.putItem(position, (ListEntry) item);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever entries are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds: section headers (type 0) and friends (type 1).
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            ListEntry itemValue = (ListEntry) getItem(position);
            // Section headers carry negative ids from FriendsNameGroup.characterToId; any other
            // entry, or any failure to read it, counts as a friend row.
            return itemValue.getId() < 0 ? 0 : 1;
        } catch (Throwable t) {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        ListEntry itemData = (ListEntry) getItem(position);
        // This uses the same negative-id test as getItemViewType, so the recycled convertView
        // handed back is of the same kind and its holder fields fit.
        boolean separator = itemData.getId() < 0;
        if (convertView == null) {
            if (separator) {
                convertView = inflater.inflate(R.layout.name_group_list_item, null);
            } else {
                convertView = inflater.inflate(R.layout.friends_list_item, parent, false);
            }

            holder = new FriendViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.text);
            TypefaceUtil.applyBold(inflater.getContext(), holder.name);
            if (!separator) {
                holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
                holder.onlineIcon = (ImageView) convertView.findViewById(R.id.online);
                holder.separator = convertView.findViewById(R.id.separator);
            }

            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }
        holder.name.setText(itemData.getName());
        if (!separator) {
            holder.onlineIcon.setVisibility(
                    itemData.isOnline()? View.VISIBLE : View.INVISIBLE);
            // A bitmap already stored on the entry is used first, so the avatar cache is asked
            // only while the entry lacks a real photo.
            if (itemData.avatar != null) {
                holder.avatar.setImageBitmap(itemData.avatar);
            } else {
                if (loadImages) {
                    // The parent must implement AvatarCallback when images are loaded.
                    ContactPhotos set = avatars.requestAvatar(itemData.getId(), (AvatarCallback) parent, true);
                    // Only a real photo is kept on the entry; a placeholder is shown but not
                    // stored, so the next bind asks again.
                    if (!avatars.isPlaceholder(set)) {
                        itemData.avatar = set.photo;
                    }
                    holder.avatar.setImageBitmap(set.photo);
                } else {
                    holder.avatar.setImageBitmap(avatars.getPlaceholder().photo);
                }
            }
            // The separator line is hidden on the row just before a section header.
            holder.separator.setVisibility(!isBeforeHeader(position) ?
                View.VISIBLE : View.INVISIBLE);
        } else {
            // The first row, when it is a header, gets the top divider background; other headers
            // get the plain one.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.silver_divider_top);
            } else {
                convertView.setBackgroundResource(R.drawable.silver_divider);
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Both caches are keyed by position, which a data change invalidates, so they are emptied
        // before the list re-reads.
        cache.clear();
        super.notifyDataSetChanged();
    }
}
