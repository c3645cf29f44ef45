/*
 * A dialog list with a progress header row that is shown during a search or while the first data
 * loads. Adapter calls go through getWrappedAdapter, because adding a header makes ListView wrap
 * the real adapter in a HeaderViewListAdapter. Friend and avatar events redraw the rows, and
 * onFriendsChanged applies pending updates in the friends model and the dialogs store.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.AvatarCallback;
import unnamed.DialogsItemClickListener;
import unnamed.DialogsListAdapter;
import unnamed.FriendsListener;
import unnamed.DialogsListener;
import unnamed.MessengerApp;
import unnamed.ChatRefreshable;

public class DialogsList extends ListView implements FriendsListener,
                                           AvatarCallback,
                                           DialogsListener,
                                           ChatRefreshable {

    private View progressContent;
    private TextView progressLabel;

    public DialogsList(Context context) {
        super(context);
        init(context);
    }

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        setOnItemClickListener(new DialogsItemClickListener(this));
        // The header is inflated with no parent; addHeaderView then makes it the list's first row,
        // hidden with GONE until needed.
        View inflated = LayoutInflater.from(context).inflate(R.layout.wait_list_header, null);
        progressContent = inflated.findViewById(R.id.wait_progress_content);
        progressLabel = (TextView) inflated.findViewById(R.id.wait_progress_label);
        progressLabel.setText(R.string.update);
        progressContent.setVisibility(View.GONE);
        // The header is added during construction, before DialogsActivity calls setAdapter, so
        // getAdapter returns the HeaderViewListAdapter that getWrappedAdapter casts.
        addHeaderView(inflated);
        setDivider(null);
        setDividerHeight( 0 );
    }

    public void clearItems() {
        getWrappedAdapter().clearSearch();
        progressContent.setVisibility( GONE );
    }

    public void onAvatarReady(long avatarId) {
        getWrappedAdapter().notifyDataSetChanged();
    }

    public void filter(CharSequence search, boolean searchMessages) {
        // The list passes itself to search. The header stays visible until clearItems, refresh or
        // onQueueApplied hides it.
        getWrappedAdapter().search(search, searchMessages, this);
        progressContent.setVisibility( VISIBLE );
    }

    public void onFriendsChanged() {
        MessengerApp.getInstance().getFriendsModel().applyPendingUpdates();
        MessengerApp.getInstance().getDialogsStore().applyPending();
    }

    public DialogsListAdapter getWrappedAdapter() {
        // Precondition: an adapter must already be set, or the header-wrapper cast fails.
        return (DialogsListAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
    }

    public void setProgressVisible(boolean visible) {
        if(progressContent != null) {
            progressContent.setVisibility( visible ? VISIBLE : GONE );
        }
    }

    public void onQueueApplied() {
        getWrappedAdapter().notifyDataSetChanged();
        setProgressVisible(false);
    }

    @Override
    public void refresh() {
        setProgressVisible(false);
    }

    @Override
    public void onFriendOnlineChanged(long friendId) {
        getWrappedAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFriendRemoved(long friendId) {
        // do nothing
    }
}
