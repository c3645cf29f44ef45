/*
 * A list of phone contacts backed by a ContactsAdapter, which refreshes a single row when an
 * avatar finishes loading. Search and clear calls are forwarded to the adapter, and item clicks go
 * to a ContactsListItemClickListener. requestInvite opens an SMS with the invite text and no
 * recipient.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import unnamed.AvatarCache;
import unnamed.AvatarCallback;
import unnamed.ContactListItem;
import unnamed.ContactViewHolder;
import unnamed.ContactsAdapter;
import unnamed.ContactsListItemClickListener;
import unnamed.MessengerApp;
import unnamed.PhoneUtil;

public class ContactsList extends ListView
                          implements AvatarCallback {

    private AvatarCache imageLoader;

    public ContactsList(Context context) {
        super(context);
        init(context);
    }

    public ContactsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        imageLoader = MessengerApp.getInstance().getImageLoader();

        setVerticalFadingEdgeEnabled(false);
        setDividerHeight(0);
        setDivider(null);
        // Sets the cache color hint to the list background colour resource, so the list draws that
        // colour behind rows while scrolling.
        setCacheColorHint(context.getResources().getColor(R.color.list_bg));
        setOnItemClickListener(new ContactsListItemClickListener(this));
    }

    private void sendInvite() {
        // The recipient is empty, so the user chooses who receives the invite.
        PhoneUtil.sendSms(getContext(), "", getContext().getString(R.string.contact_invite_text));
    }

    public void resetList() {
        ((ContactsAdapter) getAdapter()).clearSearch();
    }

    /**
     * Only visible rows are scanned. Rows with a null userId are skipped, and the loop stops at
     * the first match. A row with no holder is rebound through the adapter, reusing its view.
     */
    @Override
    public void onAvatarReady(long avatarId) {
        // getChildAt counts from the first visible row, so adapter position i maps to child i -
        // startIndex. With rows 10 to 15 visible, a match at 12 is child 2.
        int startIndex = getFirstVisiblePosition();
        int endIndex = getLastVisiblePosition();
        for (int i = startIndex; i <= endIndex; i++) {
            ContactListItem item = (ContactListItem) getItemAtPosition(i);
            if (item.userId != null && item.userId.longValue() == avatarId) {
                View view = getChildAt(i - startIndex);
                ContactViewHolder holder = (ContactViewHolder) view.getTag();
                if (holder == null) {
                    getAdapter().getView(i, view, this);
                } else {
                    // This list is passed to getAvatar as the callback, and only the photo field
                    // of the result is used.
                    holder.photoView.setImageBitmap(imageLoader.getAvatar(avatarId, this).photo);
                }
                break;
            }
        }
    }

    public void filter(CharSequence search) {
        ((ContactsAdapter) getAdapter()).search(search);
    }

    public static void requestInvite(ContactsList l) {
        l.sendInvite();
    }
}
