/*
 * Reads the input text from the activity only when the click comes, so it sends what the field
 * holds at that moment, through the activity's static send method.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatSendClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatSendClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // A plain send carries no captcha answer.
    ChatActivity.sendMessageFor(activity, ChatActivity.getInputText(activity), null, null);
  }
}
