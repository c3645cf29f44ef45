/*
 * Positive action of the delete-friend dialog. It registers the activity's result callback, then
 * starts the VKService DELETE_FRIEND request with the friend's uid. Finally it shows a progress
 * indicator, which FriendDeleteResultHandler later dismisses.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dormeto.vkmessenger.ContactDetailsFriendActivity;
import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.service.VKService;

public class FriendDeleteConfirmListener
  implements DialogInterface.OnClickListener
{
  final ContactDetailsFriendActivity activity;

  public FriendDeleteConfirmListener(ContactDetailsFriendActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.registerCallback();
    Intent intent = VKService.newIntent(activity, ActionType.DELETE_FRIEND);
    intent.putExtra("extra_uid", ContactDetailsFriendActivity.getVkUid(activity));
    activity.startService(intent);
    activity.progressController.showProgress(R.string.friend_remove_progress);
  }
}
