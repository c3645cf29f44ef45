/*
 * Turns invitation status messages into feedback on the invite details screen. Every message first
 * closes the progress and unregisters the callback. The StatusCode taken from msg.what by ordinal
 * then picks one response. Accepted, declined and sent show a toast and finish the screen. Error
 * codes show a dialog and leave the screen open.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.InviteDetailsActivity;
import com.dormeto.vkmessenger.R;

public class InviteHandler extends Handler {


    final InviteDetailsActivity activity;

    public InviteHandler(InviteDetailsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.progressController.dismissProgress();
        activity.unregisterCallback();
        switch (StatusCode.fromOrdinal(msg.what)) {
            case INVITATION_ACCEPTED:
                // The text is the invitee's name, a space, and one of two strings chosen by
                // isMale.
                activity.alertController.showToast(InviteDetailsActivity.getInviteName(activity) + " " +
                        (InviteDetailsActivity.isMale(activity) ? activity.getString(R.string.invitation_accepted) : activity.getString(R.string.invitation_accepted2)));
                activity.finish();
                break;
            case FRIEND_DECLINED:
                activity.alertController.showToast(activity.getString(R.string.invitation_declined));
                activity.finish();
                break;
            case FRIEND_DELETE_ERROR:
                // Both error strings are format patterns filled with the invitee's name.
                activity.alertController.showMessageDialog(R.string.error, String.format(activity.getString(R.string.error_invitation_declined), InviteDetailsActivity.getInviteName(activity)), R.string.ok);
                break;
            case INVITATION_ERROR:
                activity.alertController.showMessageDialog(R.string.error, String.format(activity.getString(R.string.error_invitation_accepted), InviteDetailsActivity.getInviteName(activity)), R.string.ok);
                break;
            case INVITATION_SENT:
                activity.alertController.showToast(activity.getString(R.string.invitation_sent));
                activity.finish();
                break;
            case NETWORK_ERROR:
                activity.alertController.showNeutralDialog(R.string.error, R.string.error_network, R.string.ok);
                break;
        }

    }
}
