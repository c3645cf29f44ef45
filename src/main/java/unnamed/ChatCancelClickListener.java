/*
 * Click handler that leaves selection mode in the chat. It clears the activity's selection state
 * and the adapter's, redraws the list, switches the top switcher back to its first child and
 * closes the attach popup.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatCancelClickListener
  implements View.OnClickListener
{
  final ChatActivity activity;

  public ChatCancelClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    ChatActivity.clearSelectionFor(activity);
    ChatActivity.getAdapter(activity).clearSelection();
    ChatActivity.notifyAdapterChangedFor(activity);
    ChatActivity.getTopSwitcher(activity).setDisplayedChild(0);
    ChatActivity.dismissAttachPopupFor(activity);
  }
}
