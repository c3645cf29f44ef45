/*
 * Click listener holding one ChatActivity, which hands every click to that activity's static admin
 * helper; the clicked view itself is never read.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatAvatarClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatAvatarClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // The multichat avatar opens the conversation's admin screen.
    ChatActivity.openAdminFor(activity);
  }
}
