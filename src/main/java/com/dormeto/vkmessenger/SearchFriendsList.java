/*
 * Shows friend search results in a list whose first row is a header holding a progress indicator.
 * startSearch hands the term to the wrapped SearchFriendsAdapter and shows the progress.
 * onSearchFinished hides it when the adapter reports back, and stopSearch clears the results and
 * hides it. Scrolling near the end asks the adapter for more rows, and the scroll state decides
 * whether avatars are drawn. While the list is idle or touch-scrolled, visible rows without a
 * photo request one from the avatar cache, and photos that arrive later come back through
 * onAvatarReady and are painted into the matching visible row.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import unnamed.AvatarCache;
import unnamed.ContactPhotos;
import unnamed.InvitesListener;
import unnamed.SearchFriendViewHolder;
import unnamed.SearchFriendsAdapter;
import unnamed.AvatarCallback;
import unnamed.InviteItem;
import unnamed.InviteItemClickListener;
import unnamed.MessengerApp;
import unnamed.SearchCompleteListener;

/**
 * Friends search results list with a progress header.
 */
public class SearchFriendsList extends ListView implements AbsListView.OnScrollListener, InvitesListener,
        SearchCompleteListener, AvatarCallback {

    private View progressContainer;
    /**
     * Shared avatar cache; this list passes itself as the callback when requesting, so late
     * avatars arrive in onAvatarReady.
     */
    private AvatarCache imageCache;


    public SearchFriendsList(Context context) {
        super(context);
        init(context);
    }

    public SearchFriendsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageCache = MessengerApp.getInstance().getImageLoader();
        setVerticalFadingEdgeEnabled(false);
        setDividerHeight(0);
        setDivider(null);
        setCacheColorHint(context.getResources().getColor(R.color.list_bg));

        setOnItemClickListener(new InviteItemClickListener(this));
        setOnScrollListener(this);
        View header = LayoutInflater.from(context).inflate(R.layout.wait_list_header, null);
        progressContainer = header.findViewById(R.id.wait_progress_content);
        progressContainer.setVisibility(View.GONE);
        // The header is added before any adapter can be set, so ListView wraps the adapter in a
        // HeaderViewListAdapter, which the casts in getWrappedAdapter rely on. It also shifts
        // every result one position down, with position 0 being the header.
        addHeaderView(header);
    }

    @Override
    public void onInvitesAdded() {
        // Applies the invites model's queued changes; redrawing the rows happens in
        // onInvitesChanged.
        MessengerApp.getInstance().getInvitesModel().applyQueued();
    }

    @Override
    public void onAvatarReady(long id) {
        // Positions count the header, but child views are indexed from the first visible one, so a
        // match at position 7 with first at 5 is child 2.
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        // Until the next layout, the visible positions may still count rows that a new search has
        // just cleared; those are past getCount and skipped.
        for(int i = first; i <= last && i < getCount(); i++) {
            InviteItem item = (InviteItem) getItemAtPosition(i);
            // The header's item is null and is skipped. The loop stops at the first row with the
            // id, so a second row for the same id is not updated.
            if(item != null && item.id == id) {
                View view = getChildAt(i - first);
                SearchFriendViewHolder h = (SearchFriendViewHolder) view.getTag();
                if(h == null) {
                   getAdapter().getView(i, view, this); // rebinds the row view
                }
                else {
                    h.icon.setImageBitmap(imageCache.getAvatar(id, this).photo);
                }
                break;
            }
        }
    }

    /**
     * Starts search by term and shows progress.
     *
     * @param term the search term.
     */
    public void startSearch(CharSequence term) {
        getWrappedAdapter().search(term, this);
        setProgressVisible(true);
    }

    @Override
    public void onInvitesChanged() {
        getWrappedAdapter().notifyDataSetChanged();
    }

    /**
     * Terminates search and hides progress.
     */
    public void stopSearch() {
        getWrappedAdapter().clearSearch();
        setProgressVisible(false);
    }

    @Override
    public void onSearchFinished() {
        progressContainer.setVisibility(View.GONE);
    }

    public SearchFriendsAdapter getWrappedAdapter() {
        return (SearchFriendsAdapter)((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
    }

    /**
     * Detects when end of list is reached and invokes loading more results.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts the header, so a count of 1 means no results and nothing is
        // loaded. last is one past the final visible position: with 50 items, first 35 and 6
        // visible, last is 41, which reaches 40, so loadMore runs. Every scroll callback inside
        // that zone calls loadMore again.
        if(totalItemCount > 1) {
            int last = firstVisibleItem + visibleItemCount;
            if (last >= totalItemCount - 10) {
                getWrappedAdapter().loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Loads needed avatars when the list is idle or touch-scrolled.

        boolean showAvatars = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        SearchFriendsAdapter adapter = getWrappedAdapter();
        adapter.setShowAvatars(showAvatars);
        if(showAvatars) {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            for(int i = first; i <= last; i++) {
                InviteItem item = (InviteItem) getItemAtPosition(i);
                // Only items still lacking a photo ask the cache; avatars that are not ready yet
                // come back later through onAvatarReady.
                if(item != null && item.photo == null) {
                    ContactPhotos photos = imageCache.requestAvatar(item.id, this, true);
                    // A ready, non-placeholder avatar is stored on the item and drawn into its row
                    // at once, using the same child index and rebind rules as onAvatarReady.
                    if(photos != null && !imageCache.isPlaceholder(photos)) {
                        item.photo = photos.photo;
                        View row = getChildAt(i - first);
                        SearchFriendViewHolder h = (SearchFriendViewHolder) row.getTag();
                        if(h == null) {
                           getAdapter().getView(i, row, this); // rebinds the row view
                        }
                        else {
                            h.icon.setImageBitmap(imageCache.getAvatar(item.id, this).photo);
                        }
                    }

                }
            }

        }
    }

    /**
     * Shows progress for search requests.
     */
    public void setProgressVisible(boolean visible) {
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
