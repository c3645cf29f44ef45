package unnamed;

import android.util.Log;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The model for the friends list, their dialogs and conversations with them.
 */
public class DialogsStore {

    /**
     * Changed only by setUnreadCount and clear().
     */
    private AtomicInteger unreadCount = new AtomicInteger(0);

    /**
     * Raised when a change may alter the unread total. notifyListeners then starts one
     * UnreadCountTask and lowers the flag.
     */
    private AtomicBoolean unreadRecountNeeded = new AtomicBoolean(false);

    /**
     * The dialogs with single users, keyed by the user identifier.
     */
    private final Map<Long, Chat> dialogsByUser = new HashMap<Long, Chat>(200);

    /**
     * Chat dialogs keyed by chat id. Both maps and the list are guarded by the dialogs
     * monitor.
     */
    private final Map<Long, Chat> dialogsByChat = new HashMap<Long, Chat>();

    private final List<Chat> dialogs = new ArrayList<Chat>(200);

    private final List<DialogsListener> listeners = Collections.synchronizedList(new ArrayList<DialogsListener>());

    private final LastMessageComparator comparator;

    /**
     * Guarded by its own monitor; enqueue fills it and applyPending drains it.
     */
    private final Queue<DialogUpdate> pendingUpdates = new LinkedList<DialogUpdate>();

    private Lock lock = new ReentrantLock(true);

    public DialogsStore() {
        this.comparator = new LastMessageComparator(this);
    }

    /**
     * Applies the changes described in the queue to the current dialogs list,
     * then clears the queue and notifies the listeners.
     */
    public void applyPending() {
        // Holding the queue monitor blocks enqueue while the loop runs, so the queue is not
        // modified mid-iteration.
        synchronized (pendingUpdates) {
            try {
                if (pendingUpdates.size() != 0) {
                    for (DialogUpdate update : pendingUpdates) {
                        // The data type follows the update type. PUT_DIALOGS carries a List of
                        // Conversation and ADD_MSG a Conversation. DELETE_MSG and the read/unread
                        // types carry Pair(userId, messageId), CHAT_TYPING carries Pair(userId,
                        // chatId), USER_TYPING and CHAT_UPDATED a Long, and SET_UNREAD_MSG_COUNT
                        // an Integer.
                        switch (update.type) {
                        case PUT_DIALOGS:
                            putDialogs((List<Conversation>) update.data);
                            break;

                        case ADD_MSG:
                            addMessage((Conversation) update.data, true);
                            break;

                        case DELETE_MSG:
                            removeMessage((Pair<Long, Long>) update.data);
                            break;

                        case MESSAGE_UNREAD:
                            setMessageRead((Pair<Long, Long>) update.data, false);
                            break;

                        case MESSAGE_READ:
                            setMessageRead((Pair<Long, Long>) update.data, true);
                            break;

                        case USER_TYPING:
                            setUserTyping((Long) update.data);
                            break;

                        case CHAT_TYPING:
                            setChatTyping((Pair<Long, Long>) update.data);
                            break;

                        case SET_UNREAD_MSG_COUNT:
                            setUnreadCount((Integer) update.data);
                            break;
                        case CHAT_UPDATED:
                            refreshDialog((Long) update.data);
                            break;
                        }
                    }

                    pendingUpdates.clear();
                    // One sort and one round of notifications for the whole batch.
                    notifyListeners();
                }
            } catch (Throwable e) {
                Log.e("FriendsModel", "Failed to apply queued data update", e);
                // The failed batch is dropped, so its updates are not applied again, and the
                // listeners still learn of those that were.
                pendingUpdates.clear();
                notifyListeners();
            }
        }
    }

    /**
     * Removes all the listeners, pending updates and dialogs and resets the
     * unread count.
     */
    public void clear() {
        synchronized (listeners) {
            listeners.clear();
        }

        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }

        synchronized (dialogs) {
            dialogsByUser.clear();
            dialogsByChat.clear();
            for (Chat c : dialogs) {
                c.clearMessages();
            }

            dialogs.clear();
        }

        unreadCount.set(0);
    }

    /**
     * Returns the dialog with the specified user or chat and creates it if
     * none exists.
     *
     * @param userId the identifier of the target user's dialog
     * @param chatId the identifier of the target chat; used if positive
     * @return the existing or newly created dialog
     */
    public Chat getOrCreateDialog(final long userId, final long chatId) {
        Chat dialog;
        boolean changed = false;
        synchronized (dialogs) {
            // A positive chatId selects a chat dialog; zero or negative means the one-to-one
            // dialog with userId.
            if (chatId > 0) {
                dialog = dialogsByChat.get(chatId);
            } else {
                dialog = dialogsByUser.get(userId);
            }

            if (dialog == null) {
                dialog = new Chat(userId, chatId, null);
                dialogs.add(dialog);
                // Chats go into dialogsByChat under getChatId(), others into dialogsByUser
                // under getUserId().
                if (dialog.hasChatId()) {
                    dialogsByChat.put(dialog.getChatId(), dialog);
                } else {
                    dialogsByUser.put(dialog.getUserId(), dialog);
                }
                changed = true;
            }
        }

        // Notified outside the monitor; notifyListeners takes it again to sort.
        if (changed) {
            notifyListeners();
        }
        return dialog;
    }

    /**
     * Inserts the specified conversation as a dialog into this store. If such a
     * dialog already exists, no new will be added, however the last message
     * will be replaced with the target one.
     *
     * @param conversation the target last message to track as a particular
     *            dialog with a user.
     * @return the dialog the conversation belongs to
     */
    public Chat upsertDialog(final Conversation conversation) {
        Chat dialog;
        synchronized (dialogs) {
            if (conversation.isChat()) {
                dialog = dialogsByChat.get(conversation.chatId);
            } else {
                dialog = dialogsByUser.get(conversation.userId);
            }

            boolean isNew = false;
            // A new dialog replaces the indexed one when none exists, when the chat or user kind
            // differs, or when its chat id is set, nonzero and different.
            if (dialog == null || dialog.hasChatId() != conversation.isChat() ||
                    (dialog.getChatId() != null
                    && dialog.getChatId() != 0 && !dialog.getChatId().equals(conversation.chatId))) {
                isNew = true;
                dialog = new Chat(conversation.userId, conversation.chatId, conversation);
                dialogs.add(dialog);
                if (dialog.hasChatId()) {
                    dialogsByChat.put(dialog.getChatId(), dialog);
                } else {
                    dialogsByUser.put(dialog.getUserId(), dialog);
                }
            }

            // A new dialog already got the conversation through its constructor; an existing one
            // only takes it as the last message.
            if (!isNew) {
                dialog.setLastMessage(conversation);
            }
        }

        // No listeners are notified here; applyPending notifies once after its batch.
        return dialog;
    }

    /**
     * The method notifies registered listeners about a change in the friends
     * list, posting the notification to the listeners that are views.
     *
     * @return true if the notification has been posted to at least one view;
     *         false otherwise
     */
    private boolean notifyNewDialogs() {
        // View listeners get the callback posted to their thread; others run it inline. A failing
        // listener is logged and the loop goes on.
        final List<DialogsListener> receivers = this.listeners;
        boolean posted = false;
        synchronized (receivers) {
            for (DialogsListener listener : receivers) {
                try {
                    if (listener instanceof View) {
                        ((View) listener).post(new NotifyNewDialogs(this, listener));
                        posted = true;
                    } else {
                        listener.onFriendsChanged();
                    }
                } catch (Throwable e) {
                    Log.e("FriendsModel",
                            "Failed to notify listener about new dialogs", e);
                }
            }
        }

        return posted;
    }

    /**
     * Sorts the dialogs, refreshes the unread count if needed and notifies the
     * listeners.
     */
    final void notifyListeners() {
        synchronized (dialogs) {
            // Sorted under the monitor, so position-based readers see the new order after every
            // change.
            Collections.sort(dialogs, comparator);
        }

        // refresh the unread count only if something has changed it
        if (unreadRecountNeeded.get()) {
            // Lowered before the task starts, so a change made during the count raises it again.
            unreadRecountNeeded.set(false);
            new UnreadCountTask(this).execute(new Void[0]);
        }

        synchronized (listeners) {
            DialogsListener listener;
            List<DialogsListener> listeners = this.listeners;
            // Runs under the list's monitor, which add and remove also take, so sz stays valid
            // during the loop.
            for (int i = 0, sz = listeners.size(); i < sz; ++i) {
                try {
                    listener = listeners.get(i);
                    if (listener instanceof View) {
                        ((View) listener).post(new NotifyDialogsChanged(this, listener));
                    } else {
                        listener.onQueueApplied();
                    }
                } catch (Throwable e) {
                    Log.e("FriendsModel",
                            "Failed to notify listener changes in the dialogs list",
                            e);
                }
            }
        }
    }

    private void saveMessagesAsync(final List messages) {
        // Each call starts a new thread, so the database write never runs on the caller's thread.
        new SaveDialogMessagesThread(this, "saveMessages2DB", messages).start();
    }

    /**
     * Adds a friend conversation into this model holder. It will always add
     * the conversation to the current dialog, with which the user has talked
     * with.
     *
     * @param conversation the target message to be added to the list
     */
    private void addMessage(final Conversation conversation, boolean enqueueSave) {
        Chat dialog;
        if (conversation.isChat()) {
            dialog = getDialogByChat(conversation.chatId);
        } else {
            dialog = getDialogByUser(conversation.userId);
        }

        // Unknown peer: the dialog is created from this message.
        if (dialog == null) {
            dialog = upsertDialog(conversation);
        }

        if (dialog != null) {
            dialog.addMessage(conversation, enqueueSave);

            List toSave = new ArrayList<Object>(1);
            toSave.add(conversation);
            // Vibrates for every added message, read or not.
            VibrationUtil.vibrate();

            // Only an unread message can change the unread total.
            if (!conversation.read) {
                unreadRecountNeeded.set(true);
            }
            saveMessagesAsync(toSave);
        }
    }

    private void setUserTyping(Long userId) {
        synchronized (dialogs) {
            Chat dialog = dialogsByUser.get(userId);
            if (dialog != null) {
                dialog.notifyTyping(userId);
            }
        }
    }

    private void setChatTyping(Pair<Long, Long> typing) {
        long userId = typing.first;
        long chatId = typing.second;

        synchronized (dialogs) {
            Chat dialog = dialogsByChat.get(chatId);
            if (dialog != null) {
                dialog.notifyTyping(userId);
            }
        }
    }

    public int getUnreadCount() {
        return unreadCount.get();
    }

    private void setMessageRead(Pair<Long, Long> idPair, boolean read) {
        long userId = idPair.first;
        long messageId = idPair.second;

        boolean searchForChat = false;
        synchronized (dialogs) {
            Chat dialog = dialogsByUser.get(userId);
            if (dialog != null) {
                dialog.setMessageRead(messageId, read);
            } else {
                searchForChat = true;
            }
        }

        // No one-to-one dialog for the user: every chat holding the message is updated, not just
        // the first.
        if (searchForChat) {
            synchronized (dialogs) {
                for (Chat dialog : dialogsByChat.values()) {
                    if (dialog.containsMessage(messageId)) {
                        dialog.setMessageRead(messageId, read);
                    }
                }
            }
        }
        // Raised even when no dialog held the message.
        unreadRecountNeeded.set(true);
    }

    /**
     * Deletes a particular message from the dialog with a user or, if it is
     * not found there, from the chat containing it.
     *
     * @param idPair a pair consisting of user identifier and message id in the
     *            server's database
     */
    private void removeMessage(Pair<Long, Long> idPair) {
        long userId = idPair.first;
        long messageId = idPair.second;

        // The one-to-one dialog is tried first; the chat scan below runs only if it did not hold
        // the message.
        Chat dialog = getDialogByUser(userId);
        boolean removed = false;

        if (dialog != null && dialog.containsMessage(messageId)) {
            dialog.removeMessage(messageId);
            removed = true;
        }

        if (!removed) {
            synchronized (dialogs) {
                // not found by user, search for chat
                for (Chat d : dialogsByChat.values()) {
                    if (d.containsMessage(messageId)) {
                        d.removeMessage(messageId);
                        removed = true;
                        // A message id is taken to belong to one chat, so the scan stops at the
                        // first hit.
                        break;
                    }
                }
            }
        }
        // Only raised: a delete that finds nothing keeps a flag set earlier in the batch.
        if (removed) {
            unreadRecountNeeded.set(true);
        }
    }

    public void addListener(DialogsListener listener) {
        synchronized (listeners) {
            // Duplicates are ignored, so each listener is called once per notification.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final DialogsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setUnreadCount(int totalUnread) {
        unreadCount.set(totalUnread);
        // An explicit total cancels any pending recount.
        unreadRecountNeeded.set(false);
    }

    public void removeDialog(final long userId) {
        Chat dialog = null;
        boolean changed = false;
        synchronized (dialogs) {
            // Only one-to-one dialogs are looked up; chat dialogs are not removed here.
            dialog = dialogsByUser.remove(userId);
            if (dialog != null) {
                dialogs.remove(dialog);
                changed = true;
            }
        }

        // if a dialog has been removed, notify the listeners
        // that it is no longer valid
        if (changed) {
            notifyListeners();
        }
    }

    public void refreshDialog(long chatId) {
        // Reloads the chat asynchronously; CHAT_UPDATED passes the chat id here.
        new DialogLoadTask(this, chatId).execute(new Void[0]);
    }

    /**
     * Inserts or updates a dialog for each of the specified conversations.
     *
     * @param dialogs the list of conversations
     */
    public void putDialogs(final List dialogs) {
        // No notification here; applyPending notifies after the batch.
        for (Conversation conv : (List<Conversation>) dialogs) {
            upsertDialog(conv);
        }
    }

    public Chat getDialog(int position) {
        synchronized (dialogs) {
            // position must be below size(), and indices shift after each sort.
            return dialogs.get(position);
        }
    }

    public List getDialogs() {
        synchronized (dialogs) {
            // A copy taken under the lock, so it can be iterated while the store changes.
            return Collections.unmodifiableList(new ArrayList<Chat>(dialogs));
        }
    }

    public Chat getDialogByUser(long userId) {
        synchronized (dialogs) {
            return dialogsByUser.get(userId);
        }
    }

    public Chat getDialogByChat(long chatId) {
        synchronized (dialogs) {
            return dialogsByChat.get(chatId);
        }
    }

    public int size() {
        synchronized (dialogs) {
            return dialogs.size();
        }
    }

    public void enqueue(final DialogUpdate update) {
        synchronized (pendingUpdates) {
            pendingUpdates.add(update);
        }

        // If at least one view got the posted callback, the queue is left for later. With none, it
        // is applied here on the calling thread.
        if (!notifyNewDialogs()) {
            applyPending();
        }
    }

}
