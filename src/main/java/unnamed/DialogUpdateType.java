/*
 * Kinds of queued dialog update; DialogsStore.applyPending casts each update's data according to
 * its kind.
 */
package unnamed;

public enum DialogUpdateType
{
    PUT_DIALOGS, ADD_MSG, DELETE_MSG, MESSAGE_UNREAD, MESSAGE_READ, USER_TYPING, CHAT_TYPING, SET_UNREAD_MSG_COUNT, CHAT_UPDATED;
}
