/*
 * Keeps one conversation's history in memory: a list sorted by timestamp and then message ID, a
 * map from ID to message, and a set of unread incoming IDs. addMessage and addMessages insert or
 * update entries, while setMessageRead, removeMessage and clearHistory change them. Each change
 * notifies the registered DialogEventListener objects while holding a fair ReentrantLock. Title,
 * users count, deletions and clearing are written to the database on separate threads. The monitor
 * of messages guards the list, the map and most access to lastMessage. unreadIds has its own
 * monitor, which some paths take while already inside the messages monitor. When the list is
 * empty, lastMessage stands in for the history.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Chat {

	/** All reads and writes on elements in this list must be synchronized. */
	private final List messages;
	/** Messages by ID; guarded by the lock on {@link #messages}. */
	private final HashMap messagesById;
	/** All reads and writes to this structure must be synchronized. */
	private final Set unreadIds;
	/**
	 * A synchronized list, but registration and every notification loop also hold lock, so adding
	 * or removing a listener cannot overlap an iteration.
	 */
	private List listeners;
	
	/**
	 * Never null after construction, because setLastMessage swaps null for a placeholder. It is
	 * the fallback for setMessageRead, containsMessage and getLastMessage when the ID is not
	 * loaded or the list is empty.
	 */
	private Conversation lastMessage;
	/**
	 * Timestamp of the newest chat-info message applied so far; addMessage skips chat-info
	 * messages older than it.
	 */
	private long lastUpdate = 0;
	
	final Long userId;
	final Long chatId;
	String title;
	Integer usersCount;
	/**
	 * Shared log tag, also used by the database saver threads.
	 */
	static String TAG = "Dialog";
	
	public Chat(Long userId, Long chatId, Conversation lastMsg) {
		int approxMaxSize = 100;
		this.userId = userId;
		this.chatId = chatId;
		this.lastMessage = lastMsg;
		// These collections must be assigned before setLastMessage runs below, because it
		// synchronizes on messages. The 100 only presizes them; they grow past it.
		this.messages = new ArrayList(approxMaxSize);
		this.messagesById = new HashMap(approxMaxSize);
		this.unreadIds = new HashSet();
		this.listeners = Collections.synchronizedList(new ArrayList());
		// Applies chat-info from the initial message, which through setTitle already starts a
		// ChatTitleSaver thread during construction.
		setLastMessage(lastMsg);
	}

	/**
	 * Tracks only incoming messages: a read one leaves the set, an unread one joins it, and a
	 * repeated add is harmless because it is a set.
	 */
	private void updateUnread(Conversation message) {
		if (!message.outgoing) {
			synchronized (unreadIds) {
				if (message.read) {
					unreadIds.remove(message.messageId);
				} else {
					unreadIds.add(message.messageId);
				}
			}
		}
	}
	
	/**
	 * Each fire method has the same shape: iterate under lock and log any listener's Throwable, so
	 * one failing listener does not stop the rest from being called.
	 */
	private void fireUserTyping(long userId) {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					listener.onUserTyping(userId);
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about user typing!", e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private void fireMessageDeleted(long messageId) {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					// Deletion events carry userId even when the chat has a chat ID, unlike the
					// added and cleared events.
					listener.onMessageDeleted(userId, messageId);
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about deleted message!", e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private void fireMessagesRead(long messageId) {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					listener.onMessageReadChanged(messageId);
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about read messages!", e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private void fireMessagesAdded() {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					// The key is chatId only when hasChatId holds; for a chatId of 0 or null,
					// userId is passed.
					listener.onMessagesAdded(hasChatId() ? chatId : userId);
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about added messages!", e);
				}
	        }
		} finally {
			lock.unlock();
		}
	}

	private void fireHistoryCleared() {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					listener.onHistoryCleared(hasChatId() ? chatId : userId);
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about cleared history!", e);
				}
	        }
		} finally {
			lock.unlock();
		}
	}

	private void fireChatUpdated() {
		lock.lock();
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				DialogEventListener listener = (DialogEventListener) iter.next();
				try {
					listener.onChatUpdated();
				} catch (Throwable e) {
					Log.e(TAG, "Failed to notify listener about chat update!", e);
				}
	        }
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Filters the caller's list in place and returns that same list, keeping only messages that
	 * were inserted or whose read flag changed. For [a, b, c] where b is an unchanged duplicate,
	 * the result is [a, c]. After a removal, i stays put, because the next element has shifted
	 * into slot i. Listeners get one event for the whole batch, even when nothing is kept.
	 */
	public List addMessages(List messages) {
		int i = 0;
		while (i < messages.size()) {
			Conversation message = (Conversation) messages.get(i);
			if (addMessage(message, false)) {
				i++;
			} else {
				messages.remove(i);
			}
		}
		fireMessagesAdded();
		return messages;
	}
	
	public void notifyChatUpdated() {
		fireChatUpdated();
	}

	/**
	 * Also copies the count into lastMessage and starts a UsersCountSaver thread on every call,
	 * changed or not.
	 */
	public void setUsersCount(int usersCount) {
		this.usersCount = usersCount;
		lastMessage.usersCount = usersCount;
		new UsersCountSaver(this).start();
	}

	/**
	 * An ID neither loaded nor the last message, or an unchanged flag, does nothing. Listeners are
	 * called outside the messages lock.
	 */
	public void setMessageRead(long messageId, boolean read) {
		boolean changed = false;
		synchronized (messages) {
			Conversation message = (Conversation) this.messagesById.get(messageId);
			// Falls back to lastMessage, so a read change to a message that was never loaded into
			// the list still takes effect.
			if (message == null && lastMessage.messageId == messageId) {
				message = lastMessage;
			}
			if (message != null && message.read != read) {
				message.read = read;
				updateUnread(message);
				changed = true;
			}
		}
		if (changed) {
			fireMessagesRead(messageId);
		}
	}

	/**
	 * A null message becomes a placeholder whose senderId is userId, so lastMessage is never null.
	 */
	public void setLastMessage(Conversation lastMessage) {
		synchronized (messages) {
			this.lastMessage = lastMessage;
			if (this.lastMessage == null) {
				this.lastMessage = new Conversation();
				this.lastMessage.userId = this.userId;
			} else if (this.lastMessage.isChatInfo()){
				this.lastUpdate = this.lastMessage.timestamp;
				this.usersCount = this.lastMessage.usersCount;
				setTitle(this.lastMessage.title);
			}
		}
	}

	/**
	 * Runs without the messages lock and starts a new ChatTitleSaver thread on every call.
	 */
	public void setTitle(String title) {
		this.title = title;
		this.lastMessage.title = title;
		new ChatTitleSaver(this).start();
	}

	public void addListener(DialogEventListener listener) {
		lock.lock();
		try {
			// The contains check under lock keeps each listener registered once, so it gets one
			// call per event.
			if (!listeners.contains(listener)) {
	            listeners.add(listener );
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean containsMessage(long id) {
		synchronized (messages) {
            return messagesById.containsKey(id) || lastMessage.messageId == id;
		}
	}

	/**
	 * A chat-info message with a timestamp at or after lastUpdate sets a differing or missing title.
	 * Insertion keeps ascending timestamps, with ties in ascending ids (the server's send order),
	 * whatever order the messages come in: for [10,20,30], 25 goes to index 2 and 5 to index 0.
	 * A duplicate ID only copies the read flag
	 * and counts as added when the flag changed.
	 */
	public boolean addMessage(Conversation message, boolean notifyListeners) {
		synchronized (messages) {
			// Equal timestamps count as newer. With lastUpdate 100, a chat-info message stamped 90
			// is skipped and one stamped 100 is applied.
			if (message.isChatInfo() && this.lastUpdate <= message.timestamp) {
				if (!message.title.equals(this.title)) {
					setTitle(message.title);
				}
				setUsersCount(message.usersCount);
				this.lastUpdate = message.timestamp;
			}
			
			boolean added = false;
			Conversation existingMessage = (Conversation) messagesById.get(message.messageId);
			
			if (existingMessage == null) {
				// search from the end, since new messages are usually
				// the newest ones
				for (int i = messages.size() - 1; i >= 0; i--) {
					Conversation item = (Conversation) messages.get(i);
					// Tie example: a new message (ts 20, id 5) passes an item (ts 20, id 7) and
					// keeps scanning left, so it lands before it.
					if (item.timestamp < message.timestamp
							|| item.timestamp == message.timestamp && item.messageId < message.messageId) {
						messages.add(i + 1, message);
						added = true;
						break;
					}
				}
				// The list is empty, or every item sorts after the message, so it goes first.
				if (!added) {
					messages.add(0, message);
					added = true;
				}
				messagesById.put(message.messageId, message);
				
			} else if (existingMessage.read != message.read) {
				existingMessage.read = message.read;
				added = true;
			}
			// Unlike setMessageRead, this notifies while still holding the messages monitor.
			if (added && notifyListeners) {
				fireMessagesAdded();
			}
			
			if (added) {
				// Uses the incoming object; for a duplicate, its read flag was just copied onto
				// the stored one, so both agree.
				updateUnread(message);
			}

			return added;
		}
	}

	/**
	 * Index into the sorted list; an index out of range throws, as ArrayList.get does.
	 */
	public Conversation getMessage(int index) {
		synchronized (messages) {
			return (Conversation) messages.get(index);
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * An unknown ID does nothing, and lastMessage is not checked. Listeners are notified and the
	 * DB delete thread starts while the messages monitor is held.
	 */
	public void removeMessage(long messageId) {
		synchronized (messages) {
			Conversation message = (Conversation) messagesById.get(messageId);
			if (message != null) {
				messages.remove(message);
				messagesById.remove(messageId);
				synchronized (unreadIds) {
					unreadIds.remove(messageId);
				}
				fireMessageDeleted(messageId);

				new DeleteMessageThread(this, messageId).start();
			}
		}
	}

	public void removeListener(DialogEventListener listener) {
		lock.lock();
		try {
            listeners.remove(listener);
		} finally {
			lock.unlock();
		}
	}

	public boolean matchesSearch(String searchString) {
		// Matching looks only at the user cached under userId; an uncached user never matches.
		User user = MessengerApp.getInstance().getUserCache().get(userId.longValue());
		return (user != null && user.matches(searchString));
	}

	/**
	 * Memory is cleared before listeners hear of it, and the database is cleared last on its own
	 * thread. lastMessage is kept, so getLastMessage then returns it.
	 */
	public void clearHistory() {
		clearMessages();
		fireHistoryCleared();
		HistoryClearer clearer = new HistoryClearer(this);
		clearer.start();
	}

	public void notifyTyping(long userId) {
		fireUserTyping(userId);
	}

	public Conversation getMessageById(long messageId) {
		synchronized (messages) {
			return (Conversation) messagesById.get(messageId);
		}
	}

	public Integer getUsersCount() {
		return usersCount;
	}

	/**
	 * Takes the two monitors one after the other, not nested. It notifies no listener and leaves
	 * lastMessage as it is.
	 */
	public void clearMessages() {
		synchronized (messages) {
			messages.clear();
			messagesById.clear();
		}
		synchronized (unreadIds) {
			unreadIds.clear();
		}
	}

	public Long getUserId() {
		return userId;
	}

	public Long getChatId() {
		return chatId;
	}

	/**
	 * A null or non-positive chat ID counts as none.
	 */
	public boolean hasChatId() {
		return chatId != null && chatId > 0;
	}

	public Conversation getLastMessage() {
		synchronized (messages) {
			// The newest message is the last element because of the sort order maintained by
			// addMessage.
			return messages.size() > 0 ? (Conversation) messages.get(messages.size() - 1) : lastMessage;
		}
	}

	/**
	 * Field initializers run before any constructor body, so this lock exists even though it is
	 * declared after the constructor. Fairness (true) grants waiting threads the lock in arrival
	 * order.
	 */
	private final Lock lock = new ReentrantLock(true);

	public int getUnreadCount() {
		synchronized (unreadIds) {
			return unreadIds.size();
		}
	}

	/**
	 * Produces IDs each followed by a comma, so {3, 9} gives "3,9," in the HashSet's unspecified
	 * order, and an empty set gives an empty string. MarkReadTask sends this string.
	 */
	public String getUnreadIdsString() {
		StringBuilder builder = new StringBuilder();
		synchronized (unreadIds) {
			for (Iterator iter = unreadIds.iterator(); iter.hasNext();) {
	            Long item = (Long) iter.next();
	            builder.append(item).append(",");
            }
		}
		return builder.toString();
	}

	/**
	 * ChatHistoryAdapter.getCount reads this, so the list view sees the current size.
	 */
	public int getMessageCount() {
		synchronized (messages) {
			return messages.size();
		}
	}

}
