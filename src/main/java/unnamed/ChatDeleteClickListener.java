package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatDeleteClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatDeleteClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // Closes the attach popup first, then deletes the current selection.
    ChatActivity.dismissAttachPopupFor(activity);
    ChatActivity.deleteSelectedFor(activity);
  }
}
