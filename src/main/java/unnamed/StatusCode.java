/*
 * Status values with fromOrdinal, which maps an int back by position: 1 gives NETWORK_ERROR, while
 * -1 or 99 give UNKNOWN. Reordering the constants changes every mapping.
 */
package unnamed;

public enum StatusCode {
    UNKNOWN,
    NETWORK_ERROR,
    CAPTCHA_NEEDED,
    LOGIN_STARTED,
    LOGIN_SUCCESSFUL,
    LOGIN_FAILED,
    FRIEND_DELETED,
    FRIEND_DECLINED,
    FRIEND_DELETE_ERROR,
    INVITATION_ACCEPTED,
    INVITATION_SENT,
    INVITATION_ERROR,
    EXIT,
    EXIT_ERROR;

    public static StatusCode fromOrdinal(int ordinal) {

        for (final StatusCode type : StatusCode.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
