/*
 * Kinds of queued change that applyPendingUpdates dispatches on.
 */
package unnamed;

public enum FriendsEventType {
    SET_TOP_FRIENDS,
    PUT_FRIENDS,
    DELETE_FRIEND,
    FRIEND_ONLINE,
    FRIEND_OFFLINE,
    SET_ONLINE_FRIENDS
}
