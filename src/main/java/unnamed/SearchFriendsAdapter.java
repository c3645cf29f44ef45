/*
 * Lists either the current friend search's results or, with no search set, an invites section and
 * a suggestions section from InvitesModel, each behind a header row. search and clearSearch switch
 * between the two modes under searchLock, which SearchFriendsTask also takes to add a page of
 * results. Model counts are cached each time notifyDataSetChanged runs, so the non-search row
 * count changes only then. getView builds header and friend rows and loads avatars through
 * AvatarCache.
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

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SearchFriendsAdapter extends BaseAdapter implements ListAdapter {
	private final int searchStep = 30;
	private final int resultCapacity = 90;
	private final int searchLimit = 300;
	/**
	 * Row count for the non-search layout: one header per non-empty section plus its items. Only
	 * updateCachedCount refreshes it.
	 */
	private AtomicInteger cachedCount;
	private LayoutInflater inflater;
	private AvatarCache avatarLoader;
	private InviteItem headerInvites;
	private InviteItem headerSuggestions;
	private InvitesModel model;
	private Lock modelLock = new ReentrantLock( true );
	/**
	 * Guards the search field; it is package-visible because SearchFriendsTask locks it while
	 * adding results.
	 */
	Lock searchLock = new ReentrantLock( true );
	UserCache friends;
	FriendSearch search;
	protected boolean showAvatars = true;

	public SearchFriendsAdapter(Context context, AvatarCache avatarLoader, InvitesModel model, UserCache friends){
		this.inflater = LayoutInflater.from( context );
		this.avatarLoader = avatarLoader;
		this.model = model;
		this.friends = friends;
		// Header rows use id -1 and type HEADER; getView shows only their name.
		headerInvites = new InviteItem( -1, context.getString( R.string.friends_invites_header ), false, 0, ListItemType.HEADER );
		headerSuggestions = new InviteItem( -1, context.getString( R.string.friends_suggestions_header ), false, 0, ListItemType.HEADER );
		cachedCount = new AtomicInteger( 0 );
		updateCachedCount();
	}

	private boolean isLastInvite(int position){
		boolean result = false;
		FriendSearch currentSearch;
		searchLock.lock();
		try{
			currentSearch = search;
		}finally {
			searchLock.unlock();
		}
		// Search results have no sections, so no search row counts as the last invite.
		if (currentSearch != null)
			return result;

		modelLock.lock();
		try {
			int invites = model.getInviteCount();
			// With the header at 0 and invites at 1..n, position n is the last invite, and it
			// counts only if a row follows it. For example, with 2 invites and 3 suggestions,
			// position 2 is true; with no suggestions it is the final row and false.
			result = invites > 0 && position == invites && (position < getCount() - 1);
		}finally {
			modelLock.unlock();
		}
		return result;
	}

	private void updateCachedCount(){
		int invites = model.getInviteCount();
		int suggestions = model.getSuggestionCount();

		int headers = 0;
		if (invites > 0)
			headers++;
		if (suggestions > 0)
			headers++;

		// For example, 2 invites and 3 suggestions give 2 headers + 5 = 7 rows, while 0 invites
		// and 3 suggestions give 4.
		cachedCount.set( headers + invites + suggestions );
	}

	public void loadMore(){
		searchLock.lock();
		try {
			// With no search there is nothing to page.
			if (search != null)
				search.loadMore();
		}finally {
			searchLock.unlock();
		}
	}

	public void search(CharSequence query, SearchCompleteListener listener){
		searchLock.lock();
		try {
			// The same query, ignoring case, keeps the running search and its results. A new query
			// cancels the old search.
			if (search != null)
				if (search.getQuery().equalsIgnoreCase( query.toString() ))
					return;
				else
					search.cancel();
			// A new FriendSearch starts with no rows, so the list is empty until its first page
			// arrives.
			search = new FriendSearch( this, query.toString() );
			search.startSearch( listener );
		}finally {
			searchLock.unlock();
		}
		// Reached only when a new search started, because the early return above skips it.
		this.notifyDataSetChanged();
	}

	public void setShowAvatars(boolean show){
		this.showAvatars = show;
	}

	public void clearSearch(){
		searchLock.lock();
		try{
			if (search != null)
				this.search.cancel();
			// Setting the search to null returns getCount and getItem to the invites and
			// suggestions layout.
			this.search = null;
		}finally {
			searchLock.unlock();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		searchLock.lock();
		try {
			// While a search is set, its result count is used and the cached model count is
			// ignored.
			if (search != null)
				return search.getResultCount();
		}finally {
			searchLock.unlock();
		}
		return cachedCount.get();
	}

	@Override
	public Object getItem(int i) {

		searchLock.lock();
		try {
			if (search != null)
				return search.getResult(i);
		}finally {
			searchLock.unlock();
		}

		// Layout: [invites header, invites..., suggestions header, suggestions...]
		modelLock.lock();
		try {
			int invites = model.getInviteCount();
			// For example, with 2 invites and 3 suggestions, position 3 leaves offset 2 after the
			// header and 0 after skipping the invites, giving the suggestions header. Position 5
			// gives suggestion 1.
			int offset = i;

			if (invites > 0) {
				if (i == 0)
					return headerInvites;

				offset--;
				if (offset < invites)
					return model.getInvite(offset);

				offset -= invites;
			}

			int suggestions = model.getSuggestionCount();

			// Positions past the last row, or any position when there are no suggestions, return
			// null.
			if (suggestions <= 0)
				return null;

			if (offset == 0)
				return headerSuggestions;

			offset--;

			if (offset < suggestions)
				return model.getSuggestion( offset );

			return null;

		}finally{
			modelLock.unlock();
		}
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions, so they shift when rows change.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is a header and type 1 a friend row. The list recycles views only within a type,
		// which getView relies on when it reuses a view's holder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		searchLock.lock();
		try {
			// Every search row is a friend row.
			if (search != null)
				return 1;
		}finally {
			searchLock.unlock();
		}

		modelLock.lock();
		try {
			int skipped = 0;

			if (position == skipped)
				return 0;

			int invites = model.getInviteCount();

			skipped += invites;

			// Position invites+1 is the suggestions header, for example 3 with 2 invites; with no
			// invites, only position 0 is a header.
			if (invites > 0) {
				skipped++;
				if (position == skipped)
					return 0;
			}

			return 1;
		} finally {
			modelLock.unlock();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final InviteItem item = (InviteItem) getItem(position);
		View itemView;
		SearchFriendViewHolder holder;

		if (view == null){
			switch (item.type) {
				case HEADER:
					itemView = inflater.inflate( R.layout.name_group_list_item, null );
					break;
				default:
					itemView = inflater.inflate( R.layout.friends_list_item, viewGroup, false );
					break;
			}
			holder = new SearchFriendViewHolder();
			holder.text = (TextView) itemView.findViewById( R.id.text );

			TypefaceUtil.applyBold( inflater.getContext(), holder.text );

			holder.separator = itemView.findViewById( R.id.separator );
			if (item.type != ListItemType.HEADER) {
				holder.icon = (ImageView) itemView.findViewById( R.id.icon );
				holder.onlineIndicator = (ImageView) itemView.findViewById( R.id.online );
				holder.separator = itemView.findViewById( R.id.separator );
			}
			itemView.setTag( holder );
		} else {
			itemView = view;
			holder = (SearchFriendViewHolder) itemView.getTag();
		}

		holder.text.setText( item.name );

		boolean lastInvite = isLastInvite(position);

		if (item.type != ListItemType.HEADER){

			holder.onlineIndicator.setVisibility( item.online ? View.VISIBLE : View.INVISIBLE );

			// A photo already stored on the item is reused with no cache request.
			if (item.photo != null)
				holder.icon.setImageBitmap(item.photo);
			else if (showAvatars){
				// The parent passed in must implement AvatarCallback, or this cast throws
				// ClassCastException.
				ContactPhotos avatar = avatarLoader.requestAvatar( item.id, (AvatarCallback) viewGroup, false );
				// Only a real avatar is stored on the item; a placeholder leaves photo null, so a
				// later bind asks again.
				if (!avatarLoader.isPlaceholder( avatar ))
					item.photo = avatar.photo;
				holder.icon.setImageBitmap(avatar.photo);
			}
			else
				holder.icon.setImageBitmap(avatarLoader.getPlaceholder().photo);

			// The last invite hides its separator, since the suggestions header follows it.
			holder.separator.setVisibility( lastInvite ? View.INVISIBLE : View.VISIBLE );
		}else{
			// A header in the first row gets the top divider background, and later headers get the
			// plain one.
			if (position == 0)
				itemView.setBackgroundResource( R.drawable.silver_divider_top );
			else
				itemView.setBackgroundResource( R.drawable.silver_divider );
		}

		return itemView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The count must be refreshed before observers query getCount again.
		updateCachedCount();
		super.notifyDataSetChanged();
	}

}
