package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatRetryClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatRetryClickListener(ChatActivity activity)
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
