package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatAttachClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatAttachClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // Despite the class name, this opens the friend picker.
    ChatActivity.openFriendPickerFor(activity);
  }
}
