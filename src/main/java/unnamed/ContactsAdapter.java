/*
 * List adapter for the contacts screen: a header row, then device contacts under letter separator
 * rows. ContactsLoadTask fills items in chunks through addContact, and search swaps the displayed
 * rows for a FilteredList that ContactsSearchTask fills. itemsLock guards items, and searchLock
 * guards searchResult. The two locks are taken one after the other, never nested, and getCount and
 * getItem read the search result whenever one exists.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ContactsAdapter extends BaseAdapter implements ListAdapter {
    final Lock itemsLock;
    protected final Lock searchLock;
    final ContactIdMap idMap;
    FriendsModel entrySource;
    /**
     * Index 0 always holds the header: the constructor adds it and loadContacts clears only from
     * index 1.
     */
    final List items;
    LayoutInflater inflater;
    AvatarCache photoLoader;
    /**
     * Null means no search is active and the full item list is shown.
     */
    private FilteredList searchResult;
    private final FilteredListFactory searchFactory;
    private ContactsLoadTask loadTask;

    public ContactsAdapter(Context context, AvatarCache photoLoader, FriendsModel entrySource,
                           ContactIdMap idMap) {
        super();
        this.itemsLock = new ReentrantLock(true);
        this.searchLock = new ReentrantLock(true);
        this.entrySource = entrySource;
        this.idMap = idMap;
        this.inflater = LayoutInflater.from(context);
        this.photoLoader = photoLoader;
        this.items = Collections.synchronizedList(new ArrayList());
        this.searchFactory = new FilteredListFactory();
        this.items.add(
                new ContactListItem(ContactEntryKind.HEADER, context.getResources().getString(
                        R.string.contacts_list_invite_friend), null, null, null, null, null));
    }

    /**
     * Marking the old result finished makes its running search task stop at its next check. The
     * list is refreshed after the lock is released.
     */
    public void clearSearch() {
        this.searchLock.lock();

        try {
            if (this.searchResult != null) {
                this.searchResult.markFinished();
            }

            this.searchResult = null;
        } finally {
            this.searchLock.unlock();
        }

        this.notifyDataSetChanged();
    }

    /**
     * The previous result is handed to the factory along with the new query. A search task starts
     * only when the returned result is not already loading, so a result that is still being filled
     * is not searched twice.
     */
    public void search(CharSequence query) {
        this.searchLock.lock();
        try {
            this.searchResult = this.searchFactory.obtain(this, query.toString(), this.searchResult);
            if (!this.searchResult.isLoading()) {
                new ContactsSearchTask(this, this.searchResult)
                        .execute(new String[] {this.searchResult.getPrefix(), null, null});
            }

            this.notifyDataSetChanged();
        } finally {
            this.searchLock.unlock();
        }
    }

    /**
     * Unlinks only the first row linked to the user id.
     */
    public void unlinkUser(Long uid) {
        this.itemsLock.lock();
        try {
	        for (ContactListItem object : (List<ContactListItem>) this.items) {
	            if (object.userId != null && object.userId.equals(uid)) {
	            	object.setUserName(null);
	            	object.userId = null;
	            	break;
	            }
	        }
        } finally {
        	this.itemsLock.unlock();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Only the last row is compared, so one separator per letter needs rows to arrive in name
     * order, as the load task's sort gives. The header differs in type, so the first contact
     * always gets a separator. Example: with "Ann" last, adding "Bob" hides Ann's divider and
     * appends separator "B" before Bob.
     */
    public void addContact(ContactListItem item) {
        this.itemsLock.lock();
        try {
            ContactListItem lastItem = (ContactListItem)this.items.get(this.items.size() - 1);
            if (!lastItem.type.equals(item.type) || !lastItem.initial.equals(item.initial)) {
                lastItem.setDividerHidden(true);
                this.items.add(
                        new ContactListItem(ContactEntryKind.SEPARATOR, item.initial.toString(),
                                null, null, null, null, null));
            }

            this.items.add(item);
        } finally {
            this.itemsLock.unlock();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public void applyPendingUpdates() {
    	entrySource.applyPendingUpdates();
    }

    /**
     * Reads the device contacts again, with the links of the latest sync. An earlier load is
     * stopped and its rows dropped first, so no row is added twice; the invite header stays.
     */
    public void loadContacts() {
        if (this.loadTask != null) {
            // Cancelling stops the old task's chunks from being added, because onProgressUpdate
            // checks isCancelled.
            this.loadTask.cancel(true);
        }
        this.itemsLock.lock();
        try {
            this.items.subList(1, this.items.size()).clear();
        } finally {
            this.itemsLock.unlock();
        }
        this.loadTask = new ContactsLoadTask(this);
        this.loadTask.execute(new Void[] {null, null, null});
    }

    @Override
    public int getCount() {
        this.searchLock.lock();
        try {
            if (this.searchResult != null) return this.searchResult.size();
        } finally {
            this.searchLock.unlock();
        }

        // items is a synchronized list, so its size is read without itemsLock.
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        Object object;
        this.searchLock.lock();
        try {
            if (this.searchResult != null) return this.searchResult.getItem(index);
        } finally {
            this.searchLock.unlock();
        }

        this.itemsLock.lock();
        try {
            object = this.items.get(index);
        } finally {
            this.itemsLock.unlock();
        }

        return object;
    }

    /**
     * Ids are positions, so they are not stable across searches or reloads.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The three values match getViewTypeCount, so the list only recycles a view for a row of the
     * same kind, and getView can reuse a tag's holder without checking its layout.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        switch (((ContactListItem)this.getItem(position)).type) {
            case HEADER: {
                viewType = 0;
                break;
            }
            case SEPARATOR: {
                viewType = 1;
                break;
            }
            default: {
                viewType = 2;
                break;
            }
        }

        return viewType;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ContactViewHolder holder = null;
        ContactListItem item = (ContactListItem) this.getItem(position);
        if (contentView == null) {
            switch (item.type) {
                case HEADER: {
                    contentView = this.inflater.inflate(R.layout.contacts_list_header, null);
                    break;
                }
                case SEPARATOR: {
                    contentView = this.inflater.inflate(R.layout.name_group_list_item, null);
                    break;
                }
                case CONTACT: {
                    contentView = this.inflater.inflate(R.layout.contacts_list_item, parent, false);
                    break;
                }
				default:
					break;
            }

            // Contact rows also get a photo and a status view, while separators keep their font
            // padding. The header and contact rows get a divider view.
            holder = new ContactViewHolder();
            holder.nameView = (TextView) contentView.findViewById(R.id.text);
            TypefaceUtil.applyBold(this.inflater.getContext(), holder.nameView);
            if (item.type != ContactEntryKind.SEPARATOR) {
                holder.nameView.setIncludeFontPadding(false);
            }
            if (item.type == ContactEntryKind.CONTACT) {
                holder.photoView = (ImageView) contentView.findViewById(R.id.icon);
                holder.statusView = (TextView) contentView.findViewById(R.id.text2);
                holder.statusView.setIncludeFontPadding(false);
                TypefaceUtil
                        .applyRegular(this.inflater.getContext(), holder.statusView);
            }
            if (item.type == ContactEntryKind.CONTACT || item.type == ContactEntryKind.HEADER) {
                holder.separatorView = contentView.findViewById(R.id.separator);
            }

            contentView.setTag(holder);
        } else holder = (ContactViewHolder) contentView.getTag();

        holder.nameView.setText(item.displayName);
        if (item.type == ContactEntryKind.CONTACT) {
	        if (item.userId != null) {
	        	// userName is "" when the friend was unknown at load time. The name is then filled
	        	// in from the friends model and kept on the item.
	        	if (item.userName.equals("")) {
	        		ListEntry friend = MessengerApp.getInstance().getFriendsModel().getFriend(item.userId.longValue());
	        		if (friend != null)
	        			item.setUserName(friend.getName());
	        	}
	            holder.statusView.setText(item.userName);
	            holder.statusView.setVisibility(View.VISIBLE);
	            // The parent list is cast to AvatarCallback, so this adapter works only in a list
	            // view that implements it.
	            holder.photoView.setImageBitmap(this.photoLoader.getAvatar(item.userId.longValue(), (AvatarCallback) parent).photo);
	        } else {
	            holder.photoView.setImageBitmap(item.smallPhoto == null ?
	            		this.photoLoader.getPlaceholder().photo : item.smallPhoto);
	            holder.statusView.setVisibility(View.GONE);
	        }
        } else if (item.type == ContactEntryKind.SEPARATOR) {
	        // A separator in the first row gets the top-edge divider background.
	        if (position == 0) {
	            contentView.setBackgroundResource(R.drawable.silver_divider_top);
	        } else {
	            contentView.setBackgroundResource(R.drawable.silver_divider);
	        }
        }

        if (holder.separatorView != null) {
            this.searchLock.lock();
            try {
                // During a search every divider is shown, because dividerHidden reflects
                // neighbours in the full list, not in the filtered one.
                if (this.searchResult != null) {
                    holder.separatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.separatorView.setVisibility(item.isDividerHidden() ? View.INVISIBLE : View.VISIBLE);
                }
            } finally {
                this.searchLock.unlock();
            }
        }

        return contentView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
