package unnamed;

/**
 * Callbacks for dialog-list changes, keyed by user or message identifier.
 */
public interface DialogEventListener {

    void onReset();

    void onDialogAdded(long userId);

    void onMessageAdded(long userId, long messageId);

    void onMessageRead(long messageId);

    void onMessageUnread(long messageId);

    void onDialogRemoved(long userId);
}
