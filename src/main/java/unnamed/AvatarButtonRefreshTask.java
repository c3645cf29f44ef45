/*
 * Runnable that replaces the chat avatar button's background with the avatar bitmap the image
 * loader holds for a uid. It is posted to that button, so the view is changed on the UI thread.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;

import com.dormeto.vkmessenger.ChatActivity;

class AvatarButtonRefreshTask
  implements Runnable
{
  final ChatAvatarRefresher owner;
  final long uid;

  AvatarButtonRefreshTask(ChatAvatarRefresher owner, long uid)
  {
    this.owner = owner;
    this.uid = uid;
  }

  @Override
  public void run()
  {
    ChatActivity.getAvatarButton(owner.activity).setBackgroundDrawable(new BitmapDrawable(owner.activity.getResources(), MessengerApp.getInstance().getImageLoader().getAvatar(uid, null).photo));
  }
}
