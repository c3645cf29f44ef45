/*
 * Callbacks for changes to a chat: its data, added, deleted or read-state-changed messages,
 * cleared history and typing users.
 */
package unnamed;

public interface DialogEventListener {

    void onChatUpdated();

    void onMessagesAdded(long peerId);

    void onMessageDeleted(long peerId, long messageId);

    void onHistoryCleared(long peerId);

    void onMessageReadChanged(long messageId);

    void onUserTyping(long userId);
}
