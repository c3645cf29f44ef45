/*
 * Enumerates action kinds: callbacks, login and logout, initialization, friends, invites, dialogs,
 * pushes and music notifications.
 */
package unnamed;

public enum ActionType {
    ADD_CALLBACK,
    REMOVE_CALLBACK,
    LOGIN,
    SKIP_LOGIN,
    LOGOUT,
    INITIALIZE,
    GET_FRIENDS,
    ADD_FRIEND,
    DELETE_FRIEND,
    GET_INVITES,
    GET_DIALOGS,
    PUSH_MSG,
    PUSH_FRIEND_REQUEST,
    HIDE_MUSIC_NOTIFICATION,
    SHOW_MUSIC_NOTIFICATION
}
