package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

/**
 * Adapts the dialogs model to a list of views that can be rendered on the
 * screen.
 *
 * The {@code DialogsListAdapter} is the entry point into the cached dialogs and
 * forms a part of the main application screen.
 */
public class DialogsListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * The object responsible for inflating the individual list item views.
     */
    private LayoutInflater inflater;

    /**
     * The model into the cached dialogs and messages.
     */
    DialogsStore dialogsStore;

    /**
     * The model into the cached contacts information.
     */
    private UserCache usersStore;

    /**
     * The model that loads and caches the avatars.
     */
    private AvatarCache imageLoader;

    /**
     * The lock guarding the current search state.
     */
    final Lock lock = new ReentrantLock(true);

    /**
     * The icon shown in every instance of the multi-chat dialog list item is
     * loaded once.
     */
    private Drawable multichatIcon;

    /**
     * The model for the current search operation.
     */
    volatile SearchState searchState;

    /**
     * Constructs a new {@code DialogsListAdapter} tied to the specified
     * {@code context}. Key data model objects are initialized along the way.
     *
     * @param context the context to tie the dialogs list to
     * @param loader the model for the image cache
     * @param dialogs the model of the stored dialogs
     * @param users a model into the contacts store
     */
    public DialogsListAdapter(final Context context, final AvatarCache loader,
            final DialogsStore dialogs, final UserCache users) {
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = loader;
        this.dialogsStore = dialogs;
        this.usersStore = users;

        Resources res = context.getResources();
        multichatIcon = res.getDrawable(R.drawable.multichat);
    }

    /**
     * It is often necessary to dismiss the active search operation and return
     * to the cached dialogs "view", therefore this handy method is exposed.
     */
    public void clearSearch() {
        // Cancel and null under the adapter lock, so getCount and getItem never see a cancelled
        // state still installed.
        this.lock.lock();
        try {
            if (searchState != null) {
                searchState.cancel();
            }
            this.searchState = null;
        } finally {
            this.lock.unlock();
        }

        // Called outside the lock; the list then reads the cached dialogs again.
        notifyDataSetChanged();
    }

    /**
     * To support filter-while-you-type functionality, we are faced with a
     * challenge here. If the filter string is still regarding the same
     * messages, we should not restart the search operation. And that is exactly
     * what the following algorithm does.
     *
     * @param target the new filter to search dialogs or messages for
     * @param searchMessages true if messages should be searched rather than
     *            the cached dialogs
     * @param listener notified whenever the search results change
     */
    public void search(final CharSequence target, final boolean searchMessages,
            final ChatRefreshable listener) {

        // Lower-cased to compare with SearchState's query, which its constructor also lower-cases,
        // so matches() can compare exactly.
        String filter = target.toString().toLowerCase();

        this.lock.lock();
        try {
            if (this.searchState != null) {
                // Same mode and same filter: the running search already answers this query, so it
                // and its results are kept.
                if (this.searchState.matches(filter, searchMessages)) {
                    // short-circuit
                    return;
                } else {
                    this.searchState.cancel();
                    if (searchState.matchesIgnoreCase(target.toString(),
                            searchMessages)) {
                        this.searchState = new CachedDialogsSearch(this,
                                target.toString(),
                                ((CachedDialogsSearch) this.searchState).getItems());
                    } else {
                        // Different mode or filter: a fresh state is created below.
                        this.searchState = null;
                    }
                }
            }

            // Messages mode queries the server. Dialog mode starts from a null list, so its task
            // reads the whole dialogs store.
            if (this.searchState == null) {
                if (searchMessages) {
                    this.searchState = new MessagesSearch(this, target.toString());
                } else {
                    this.searchState = new CachedDialogsSearch(this,
                            target.toString(), null);
                }
            }

            // load() restarts the task from offset 0.
            if (this.searchState != null) {
                this.searchState.load(listener);
            }
        } finally {
            this.lock.unlock();
        }

        // Notified outside the lock; the items may still be empty until the task publishes
        // results.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // While a search state exists, the list shows only its results, even when there are none.
        // Otherwise it shows every cached dialog.
        this.lock.lock();
        try {
            if (this.searchState != null) {
                return this.searchState.size();
            }
        } finally {
            this.lock.unlock();
        }

        // Read outside the adapter lock; DialogsStore guards its own list.
        return dialogsStore.size();
    }

    @Override
    public Object getItem(int position) {
        // Yields a Chat for cached or dialog-search rows and a Conversation for message-search
        // rows; getView handles both.
        this.lock.lock();
        try {
            if (this.searchState != null) {
                return this.searchState.getItem(position);
            }
        } finally {
            this.lock.unlock();
        }

        return dialogsStore.getDialog(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever the list is re-sorted or filtered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object itemObj = getItem(position);
        Chat dialog = null;
        Conversation msg;
        // to reference the last message easily
        if (itemObj instanceof Chat) {
            dialog = (Chat) itemObj;
            msg = dialog.getLastMessage();
        } else {
            msg = (Conversation) itemObj;
        }

        // May be null when the user is not cached; each use below checks for that.
        User friend = usersStore.get(msg.userId);

        DialogViewHolder holder = null;
        // Fresh row: find the child views once and keep them in the tag, so recycled rows skip the
        // lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.dialogs_list_item, parent, false);
            holder = new DialogViewHolder();
            holder.icon = (ImageView) view
                    .findViewById(R.id.dialog_list_contact_icon);
            holder.name = (TextView) view
                    .findViewById(R.id.dialog_list_contact_name);
            holder.name.setIncludeFontPadding(false);
            TypefaceUtil.applyBold(inflater.getContext(), holder.name);

            holder.onlineIcon = (ImageView) view
                    .findViewById(R.id.dialog_list_contact_online_icon);
            holder.message = (TextView) view
                    .findViewById(R.id.dialog_list_contact_message);
            holder.time = (TextView) view.findViewById(R.id.dialog_list_time);
            holder.time.setIncludeFontPadding(false);
            holder.outIcon = (ImageView) view
                    .findViewById(R.id.dialog_list_out_icon);
            holder.outMessage = (TextView) view
                    .findViewById(R.id.dialog_list_out_message);
            // now that all the views are obtained, don't forget to persist them
            // for later reuse...
            view.setTag(holder);
        } else {
            // Recycled row: the tag was set when the row was inflated above.
            holder = (DialogViewHolder) view.getTag();
        }

        if (msg.isChat()) {
            // parent is cast to AvatarCallback, so the list view hosting this adapter must implement
            // it.
            holder.icon.setImageBitmap(imageLoader.requestChatAvatar(
                    msg.chatId, (AvatarCallback) parent, msg.chatMembers));
        } else if (msg.cachedPhoto != null) {
            holder.icon.setImageBitmap(msg.cachedPhoto);
        } else {
            ContactPhotos photos = imageLoader.requestAvatar(
                    msg.userId, (AvatarCallback) parent, true);
            // Placeholders are not stored on the message, so a later redraw can still pick up the
            // real photo.
            if (!imageLoader.isPlaceholder(photos)) {
                msg.cachedPhoto = photos.mediumPhoto;
            }
            holder.icon.setImageBitmap(photos.mediumPhoto);
        }

        // An empty name is filled from the user cache once; later redraws reuse the stored name.
        if (msg.displayName.equals("") && friend != null) {
            msg.displayName = friend.name;
        }

        if (msg.isChat()) {
            // Message-search rows have no Chat, so the message's own chat title is used instead.
            holder.name.setText(dialog != null ? dialog.getTitle()
                    : msg.title);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(multichatIcon,
                    null, null, null);
        } else {
            holder.name.setText(msg.displayName);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        }

        // the formatted time is refreshed at most once an hour
        final long time = System.currentTimeMillis();
        // 3600000 ms is 60 × 60 × 1000. Text formatted at 10:00 is reused by redraws until 11:00.
        if (time - msg.timeUpdated >= 3600000L) {
            msg.timeText = DateUtil.formatTimestamp(msg.timestamp, time);
            msg.timeUpdated = time;
        }

        holder.time.setText(msg.timeText);

        ColorStateList color;
        Drawable bg;
        Drawable outbg;
        // Read rows share one background. Unread outgoing rows keep the plain row background and
        // highlight only the message, while unread incoming rows highlight the whole row.
        if (msg.read) {
            bg = inflater.getContext().getResources()
                    .getDrawable(R.drawable.dialog_list_item_bg_selector);
            outbg = bg;
            color = inflater
                    .getContext()
                    .getResources()
                    .getColorStateList(
                            R.color.dialog_list_item_message_fg_selector);
        } else {
            if (msg.outgoing) {
                outbg = inflater
                        .getContext()
                        .getResources()
                        .getDrawable(R.drawable.dialog_list_item_bg_selector);
                bg = inflater
                        .getContext()
                        .getResources()
                        .getDrawable(
                                R.drawable.dialog_list_item_out_msg_unread_bg_selector);
            } else {
                bg = inflater
                        .getContext()
                        .getResources()
                        .getDrawable(
                                R.drawable.dialog_list_item_unread_bg_selector);
                outbg = bg;
            }
            color = inflater
                    .getContext()
                    .getResources()
                    .getColorStateList(
                            R.color.dialog_list_item_message_unread_fg_selector);
        }

        // Online dot only for one-to-one dialogs with a cached user; INVISIBLE keeps the layout
        // space.
        if (!msg.isChat() && friend != null && friend.online) {
            holder.onlineIcon.setVisibility(View.VISIBLE);
        } else {
            holder.onlineIcon.setVisibility(View.INVISIBLE);
        }

        String txt = msg.text;
        // No text: show the attachment count, or failing that the forwarded count. txt may stay
        // null or empty.
        if (txt == null || txt.length() == 0) {
            final int attachmentCount;
            if (msg.attachments != null) {
                attachmentCount = msg.attachments.size();
            } else {
                attachmentCount = 0;
            }

            // The geo attachment is counted among the attachments, so it is left out; for
            // example, 3 attachments with a geo attachment gives 2.
            final int countedAttachments = msg.geoAttachment != null ? attachmentCount - 1 : attachmentCount;

            final int forwardedCount;
            if (msg.forwarded != null) {
                forwardedCount = msg.forwarded.size();
            } else {
                forwardedCount = 0;
            }

            // Attachments take precedence over forwarded messages when both exist.
            if (countedAttachments > 0) {
                txt = PhotoAttachment.format(countedAttachments);
            } else
                if (forwardedCount > 0) {
                txt = ForwardedCountText.format(forwardedCount);
            }
        }

        // Outgoing rows show the text beside the current user's small avatar instead of the plain
        // message view.
        if (msg.outgoing) {
            view.setBackgroundDrawable(outbg);
            holder.message.setVisibility(View.GONE);
            holder.outIcon.setVisibility(View.VISIBLE);
            holder.outMessage.setVisibility(View.VISIBLE);
            holder.outMessage.setText(txt);
            holder.outIcon
                    .setImageBitmap(MessengerApp.getInstance().getImageLoader()
                            .getAvatar(
                                    MessengerApp.getInstance().getUserId(),
                                    (AvatarCallback) parent).smallPhoto);

            // Background and padding are reset on read rows too, because a recycled row may carry
            // an unread row's look.
            if (!msg.read) {
                holder.outMessage.setBackgroundDrawable(bg);
                holder.outMessage.setPadding(10, 0, 10, 0);
                holder.outMessage.setTextColor(color);
            } else {
                holder.outMessage.setBackgroundDrawable(null);
                holder.outMessage.setPadding(0, 0, 0, 0);
                holder.outMessage.setTextColor(color);
            }
        } else {
            // Every visibility is set explicitly, since a recycled row may have shown an outgoing
            // message.
            holder.message.setVisibility(View.VISIBLE);
            holder.outIcon.setVisibility(View.GONE);
            holder.outMessage.setVisibility(View.GONE);
            holder.message.setText(txt);
            view.setBackgroundDrawable(bg);
            holder.message.setTextColor(color);
        }

        return view;
    }

}
