/*
 * Section header entry for one first letter, holding the ids of that section's friends in sorted
 * order. Its id is the negated character code, so headers and friend rows can be told apart by
 * sign. The id list and a companion set change together under the list's monitor: the set rejects
 * duplicates cheaply, and the list keeps the order used for positions and search.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendsNameGroup extends ListEntry {
    //ids of user in this group
    private final List<Long> friendIds;
    private final Set<Long> friendIdSet;
    private FriendsModel model;

    public static long characterToId(Character ch) {
        // For example, 'A' (code 65) gives -65.
        return 0 - (long) ch;
    }

    FriendsNameGroup(Character firstLetter, FriendsModel model) {
        super(characterToId(firstLetter), firstLetter.toString());
        this.model = model;
        friendIds = new ArrayList<Long>(50);
        friendIdSet = new HashSet<Long>(50);
    }

    Long getFriendId(int position) {
        synchronized (friendIds) {
            return friendIds.get(position);
        }
    }

    @Override
    public String getAvatarUrl() {
        return null;
    }

    void removeId(long id) {
        synchronized (friendIds) {
            // Removal is by value, not by index, and the set is updated in step with the list.
            friendIds.remove(Long.valueOf(id));
            friendIdSet.remove(id);
        }
    }

    /**
     * Walks back from the end to the last entry that compares below the new friend and inserts
     * right after it, or at the front if none does. With entries ordered a, b, d and a new c: d is
     * not below c but b is, so c goes to index 2, giving a, b, c, d. A new entry equal to an
     * existing one goes before it. addFriend calls this while holding the group's lock.
     */
    void insertSorted(List<Long> idList, ListEntry friend) {
        boolean added = false;
        NameComparator comparator = model.getComparator();

        for (int i = idList.size() - 1; i >= 0;  i--) {
            ListEntry item = model.getFriend(idList.get(i));
            if (comparator.compareEntries(item, friend) < 0) {
                idList.add(i + 1, friend.getId());
                added = true;
                break;
            }
        }
        if (!added) {
            idList.add(0, friend.getId());
        }
    }

    void addFriend(ListEntry friend) {
        synchronized (friendIds) {
            Long id = friend.getId();
            // The set turns away a repeated id with a warning, so the list holds each id once.
            if (friendIdSet.contains(id)) {
                Log.w("FriendsNameGroup", "Trying to add friend more than once: " + id);
            } else {
                friendIdSet.add(id);
                insertSorted(friendIds, friend);
            }
        }
    }

    @Override
    boolean matches(String name) {
        // Headers never match a search; only friend entries do.
        return false;
    }

    List<Long> findMatches(String filter) {
        synchronized (friendIds) {
            // The capacity divides by the filter length, counted as at least 1 so an empty filter
            // (which every friend matches) takes the whole group.
            ArrayList<Long> result = new ArrayList<Long>(friendIds.size() / Math.max(filter.length(), 1));
            for (Long id : friendIds) {
                ListEntry friend = model.getFriend(id);
                if (friend.matches(filter)) {
                    result.add(id);
                }
            }
            return result;
        }
    }

    @Override
    public boolean isOnline() {
        // A header is never online.
        return false;
    }

    public void clear() {
        synchronized (friendIds) {
            friendIds.clear();
            friendIdSet.clear();
        }
    }

    int size() {
        synchronized (friendIds) {
            return friendIds.size();
        }
    }

    @Override
    public String toString() {
        return getName() + " : " + size();
    }
}
