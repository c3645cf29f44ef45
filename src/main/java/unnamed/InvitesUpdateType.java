/*
 * Kinds of queued InvitesModel updates; applyQueued handles each kind.
 */
package unnamed;

public enum InvitesUpdateType {
	SET_INVITES,
	SET_SUGGESTIONS,
	REMOVE_INVITE
}
