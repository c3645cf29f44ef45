/*
 * Click handler that opens or closes the chat's attach popup through the activity's toggle,
 * keeping no state of its own.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatMenuClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatMenuClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    ChatActivity.toggleAttachPopupFor(activity);
  }
}
