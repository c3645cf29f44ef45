/*
 * One queued InvitesModel change: its kind plus an untyped payload.
 */
package unnamed;

public class ModelUpdate {
	final InvitesUpdateType type;
	final Object payload;

	public ModelUpdate(InvitesUpdateType type, Object payload){
		this.type = type;
		this.payload = payload;
	}
}
