/*
 * Keeps the friend list in memory as a synchronized id-to-entry map plus two name-sectioned lists,
 * one of all friends and one of those online, with a running online count. Changes arrive as
 * FriendsEvent objects through enqueueUpdate, wait in a queue, and are applied in arrival order by
 * applyPendingUpdates, which updates the map and both lists together. Listeners that are Views are
 * notified by posting small Runnables to them; other listeners are called directly on the current
 * thread. Saving friends, saving top friends and deleting friends each run on a newly started
 * thread. Adapters read through getFriendAt, getOnlineFriend, the count methods and createFilter.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class FriendsModel {
    private final UserCache storage;
    /**
     * Maps each known friend's id to its entry; the map is synchronized, and compound steps also
     * lock it explicitly.
     */
    private final Map<Long, ListEntry> friendsById;
    private SectionedEntryList allList;
    private SectionedEntryList onlineList;
    /**
     * Adjusted wherever an entry's online state or membership changes; clear resets it to 0.
     */
    private AtomicInteger onlineCount = new AtomicInteger(0);
    private final NameComparator comparator;
    private final List<FriendsListener> listeners;
    /**
     * Events waiting for applyPendingUpdates, guarded by the queue's own monitor.
     */
    private final Queue<FriendsEvent> pendingUpdates;
    private final FilteredListFactory filterFactory;

    /**
     * The entry is read before it leaves the map, so its online state can still decide whether
     * onlineCount drops; the database delete runs on its own thread and listeners hear of the
     * removal last.
     */
    private void removeFriend(Long userId) {
        storage.remove(userId);
        ListEntry user = getFriend(userId);
        if (user != null) {
            allList.removeEntry(user);
            onlineList.removeEntry(user);
        }
        synchronized (friendsById) {
            friendsById.remove(userId);
        }
        if (user != null && user.isOnline()) {
            onlineCount.decrementAndGet();
        }
        new DeleteFriendThread(this, userId).start();
        notifyRemoved(userId);
    }

    private void setOnline(Long id, boolean online) {
        UserListEntry user = (UserListEntry) getFriend(id);
        // Acts only on a real change, so a repeated online or offline event leaves onlineCount and
        // onlineList as they are.
        if (user != null && user.isOnline() != online) {
            user.getUser().online = online;
            if (!online) {
                onlineList.removeEntry(user);
                onlineCount.decrementAndGet();
            } else {
                onlineList.addEntry(user);
                onlineCount.incrementAndGet();
            }
            notifyOnlineChanged(id);
        }
    }

    /**
     * The given order becomes the order of both lists and is saved on a background thread; only
     * friends marked online enter the online order.
     */
    private void setTopFriends(List<User> friends) {
        List<Long> allIds = new ArrayList<Long>();
        List<Long> onlineIds = new ArrayList<Long>();
        for (User friend : friends) {
            putFriend(friend);
            allIds.add(friend.id);
            if (friend.online) {
                onlineIds.add(friend.id);
            }

        }
        new SaveTopFriendsThread(this, allIds).start();
        allList.setOrder(allIds);
        onlineList.setOrder(onlineIds);
    }

    private void setOnlineFriends(Set<Long> onlineIds) {
        // Holding the map's lock keeps the values view stable while it is walked.
        synchronized (friendsById) {
            for (ListEntry entry : friendsById.values()) {
                // Offline friends in the set come online, and any friend not in the set goes
                // offline; setOnline ignores those already in that state.
                if (!entry.isOnline() && onlineIds.contains(entry.getId())) {
                    setOnline(entry.getId(), true);
                } else if (!onlineIds.contains(entry.getId())) {
                    setOnline(entry.getId(), false);
                }

            }
        }
    }

    private boolean putFriend(User friend) {
        boolean added = false;
        // An existing entry with the same initial and a case-insensitively equal name is updated
        // in place; otherwise it is removed, with its removal notice and database delete, and
        // rebuilt so it lands in the section for its new initial.
        UserListEntry user = (UserListEntry) friendsById.get(friend.id);
        if (user != null) {
            if (user.getInitial().equals(friend.initial)
                && user.getName().equalsIgnoreCase(friend.name)) {
                    user.getUser().top = friend.top;
                    setOnline(friend.id, friend.online);
                    // false tells the caller that no new entry was created.
                    return false;
            }
            removeFriend(friend.id);
        }

        storage.put(friend);
        user = new UserListEntry(friend);
        added = true;
        friendsById.put(friend.id, user);
        allList.addEntry(user);
        if (user.isOnline()) {
            onlineList.addEntry(user);
            onlineCount.incrementAndGet();
        }
        return added;
    }

    private void notifyRemoved(long id) {
        synchronized(listeners) {
            for (FriendsListener listener : listeners) {
                try {
                    // View listeners get the call posted to their UI thread, and others are called
                    // here on the current thread; a listener that throws is logged and skipped.
                    if (listener instanceof View) {
                        ((View) listener).post(new RemovedNotifier(this, listener, id));
                    } else {
                        listener.onFriendRemoved(id);
                    }
                } catch (Throwable e) {
                    Log.e("FriendsModel", "Failed to notify listener about new friend", e);
                }
            }
        }
    }

    private void putFriends(List<User> friends) {
        // All friends are put under one hold of the map lock, and the whole list is then saved on
        // a background thread.
        synchronized (friendsById) {
            for (User user : friends) {
                putFriend(user);
            }
        }

        saveFriends(friends);
    }

    private void notifyOnlineChanged(long id) {
        synchronized(listeners) {
            for (FriendsListener listener : listeners) {
                try {
                    if (listener instanceof View) {
                        ((View) listener).post(new OnlineNotifier(this, listener, id));
                    } else {
                        listener.onFriendOnlineChanged(id);
                    }
                } catch (Throwable t) {
                    Log.e("FriendsModel", "Failed to notify listener about new friend", t);
                }
            }
        }
    }

    private void saveFriends(List<User> friends) {
        new SaveFriendsThread(this, friends).start();
    }

    public FriendsModel(UserCache storage) {
        this.storage = storage;
        // 500 is the map's initial capacity, not a limit.
        friendsById = Collections.synchronizedMap(new HashMap<Long, ListEntry>(500));
        allList = new SectionedEntryList(this);
        onlineList = new SectionedEntryList(this);
        comparator = new NameComparator();
        listeners = Collections.synchronizedList(new ArrayList<FriendsListener>());
        pendingUpdates = new LinkedList<FriendsEvent>();
        filterFactory = new FilteredListFactory();
    }

    /**
     * Returns true only when at least one listener is a View and had a ChangedNotifier posted;
     * other listeners are told onFriendsChanged right away.
     */
    private boolean dispatchPending() {
        boolean dispatched = false;
        synchronized (listeners) {
            for (FriendsListener listener : listeners) {
                try {
                    if (listener instanceof View) {
                        ((View) listener).post(new ChangedNotifier(this, listener));
                        dispatched = true;
                    } else {
                        listener.onFriendsChanged();
                    }
                } catch (Throwable e) {
                    Log.e("FriendsModel", "Failed to notify listener about new friend", e);
                }

            }
            return dispatched;
        }
    }

    /**
     * Uses the same delivery as notifyRemoved, with onQueueApplied.
     */
    private void notifyDataChanged() {
        synchronized (listeners) {
            for (FriendsListener listener : listeners) {
                try {
                    if (listener instanceof View) {
                        ((View) listener).post(new AppliedNotifier(this, listener));
                    } else {
                        listener.onQueueApplied();
                    }
                } catch (Throwable t) {
                    Log.e("FriendsModel", "Failed to notify listener about new friend", t);
                }
            }
        }
    }

    /**
     * The factory may return a filter that is already loading; a search starts only on one that
     * isn't, over the online list or the full list as asked.
     */
    public FilteredList createFilter(BaseAdapter adapter, String filter, FilteredList current, boolean onlineOnly) {
        FilteredList result = filterFactory.obtain(adapter, filter, current);
        if (!result.isLoading()) {
            if (onlineOnly) {
                onlineList.startSearch(result);
            } else {
                allList.startSearch(result);
            }
        }
        return result;
    }

    public ListEntry getFriend(long id) {
        synchronized (friendsById) {
            return friendsById.get(id);
        }
    }

    public void clear() {
        // Each structure is cleared under its own lock, so the reset is not atomic as a whole;
        // listeners are dropped along with the data.
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
        synchronized (onlineList) {
            onlineList.clear();
        }
        synchronized (allList) {
            allList.clear();
        }
        synchronized (friendsById) {
            friendsById.clear();
        }
        onlineCount.set(0);
    }

    public void addListener(FriendsListener listener) {
        synchronized (listeners) {
            // A listener already registered is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void enqueueUpdate(FriendsEvent event) {
        synchronized (pendingUpdates) {
            pendingUpdates.add(event);
        }
        // If a View listener was posted a change notice, the queue waits for a later
        // applyPendingUpdates; otherwise it is applied here on the caller's thread, after non-View
        // listeners have already been told onFriendsChanged.
        if (!dispatchPending()) {
            applyPendingUpdates();
        }
    }

    public boolean isFriendBeforeHeader(int position) {
        // The last position never counts as before a header, because no header follows it.
        if (position == getTotalCount() - 1) {
            return false;
        }

        return allList.isBeforeHeader(position);
    }

    public void applyPendingUpdates() {
        // The queue's lock is held for the whole batch, so enqueueUpdate on another thread waits
        // until the batch is applied.
        synchronized(pendingUpdates) {
            try {
                if (pendingUpdates.size() != 0) {
                    // Events are applied in order of arrival. If one throws, the catch drops the
                    // whole queue, the events after it included.
                    for (FriendsEvent event : pendingUpdates) {
                        switch (event.type) {
                            case SET_TOP_FRIENDS:
                                setTopFriends((List<User>) event.payload);
                                break;
                            case PUT_FRIENDS:
                                putFriends((List<User>) event.payload);
                                break;
                            case DELETE_FRIEND:
                                removeFriend((Long) event.payload);
                                break;
                            case FRIEND_ONLINE:
                                setOnline((Long) event.payload, true);
                                break;
                            case FRIEND_OFFLINE:
                                setOnline((Long) event.payload, false);
                                break;
                            case SET_ONLINE_FRIENDS:
                                setOnlineFriends((Set<Long>) event.payload);
                                break;
                        }
                    }
                    // Cleared only after every event has run; listeners are then told that the
                    // queue was applied.
                    pendingUpdates.clear();
                    notifyDataChanged();
                }
            } catch (Throwable e) {
                Log.e("FriendsModel", "Failed to apply queued dat update", e);
                // The failed batch is dropped, so its events are not applied again, and the
                // listeners still learn of those that were.
                pendingUpdates.clear();
                notifyDataChanged();
            }
        }
    }

    public void removeListener(FriendsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isOnlineBeforeHeader(int position) {
        // Applies the same end rule as isFriendBeforeHeader, using the online list's count.
        if (position == getOnlineListCount() - 1) {
            return false;
        }

        return onlineList.isBeforeHeader(position);
    }

    public int getFriendCount() {
        synchronized (friendsById) {
            return friendsById.size();
        }
    }

    public ListEntry getOnlineFriend(int position) {
        return onlineList.getEntry(position);
    }

    public int getOnlineCount() {
        return onlineCount.get();
    }

    public ListEntry getFriendAt(int position) {
        return allList.getEntry(position);
    }

    public int getTotalCount() {
        // Sum of the map's size, the section count and the list's size, used as the adapter's row
        // count.
        return getFriendCount()
            + allList.sectionCount()
            + allList.size();
    }

    public int getOnlineListCount() {
        // The same sum for the online list, using the online counter.
        return getOnlineCount()
                + onlineList.sectionCount()
                + onlineList.size();
    }


    public NameComparator getComparator() {
        return comparator;
    }
}
