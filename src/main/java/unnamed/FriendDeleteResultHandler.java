/*
 * Receives the outcome of a friend deletion as a message whose what field is a StatusCode ordinal.
 * Every message dismisses the progress indicator and unregisters the callback. Success then shows
 * a toast with the contact's name and closes the screen. A delete error or a network error shows a
 * dialog, and other codes do nothing more.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.ContactDetailsFriendActivity;
import com.dormeto.vkmessenger.R;

public class FriendDeleteResultHandler extends Handler
{
  final ContactDetailsFriendActivity activity;

  public FriendDeleteResultHandler(ContactDetailsFriendActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message)
  {
    activity.progressController.dismissProgress();
    activity.unregisterCallback();
    StatusCode code = StatusCode.fromOrdinal(message.what);
    switch (code)
    {
    case FRIEND_DELETED:
      activity.alertController.showToast(ContactDetailsFriendActivity.getContactName(activity) + " " + activity.getString(R.string.friend_removed));
      activity.finish();
      break;
    case FRIEND_DELETE_ERROR:
      activity.alertController.showMessageDialog(R.string.error, String.format(activity.getString(R.string.error_friend_deleted), new Object[] { ContactDetailsFriendActivity.getContactName(activity) }), R.string.ok);
      break;
    case NETWORK_ERROR:
      activity.alertController.showNeutralDialog(R.string.error, R.string.error_network, R.string.ok);
      break;
    default:
      break;
    }
  }
}
