/*
 * Callbacks FriendsModel sends when friends, its queue, online states or membership change.
 */
package unnamed;

public interface FriendsListener {
    public void onFriendsChanged();
    public void onQueueApplied();
    public void onFriendOnlineChanged(long friendId);
    public void onFriendRemoved(long friendId);
}
