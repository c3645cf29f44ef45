/*
 * Avatar callback for one chat screen. When an avatar is ready, it posts an
 * AvatarButtonRefreshTask to the avatar button so the redraw runs on the UI thread.
 */
package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatAvatarRefresher implements AvatarCallback
{
  final ChatActivity activity;

  public ChatAvatarRefresher(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onAvatarReady(final long forUid)
  {
    ChatActivity.getAvatarButton(activity).post(new AvatarButtonRefreshTask(this, forUid));
  }
}
