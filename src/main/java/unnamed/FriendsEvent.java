/*
 * One queued model change; applyPendingUpdates casts payload by type.
 */
package unnamed;

public class FriendsEvent {
    final FriendsEventType type;
    final Object payload;

    public FriendsEvent(FriendsEventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
