/*
 * Passes a click on to ChatActivity's static friend-picker opener for the activity given at
 * construction; the clicked view is not read.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatForwardClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatForwardClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // Opens the friend picker.
    ChatActivity.openFriendPickerFor(activity);
  }
}
