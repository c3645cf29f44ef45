/*
 * Item click handler for the chat history. A tap toggles that row's selection, then getView is
 * called again with the existing row view so that row is rebound in place. The selection bar then
 * updates and the attach popup closes.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatMessageItemClickListener
  implements AdapterView.OnItemClickListener
{
  final ChatActivity activity;

  public ChatMessageItemClickListener(ChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    ChatActivity.getAdapter(activity).toggleSelection(position);
    ChatActivity.getAdapter(activity).getView(position, view, ChatActivity.getHistoryList(activity));
    ChatActivity.updateSelectionBarFor(activity);
    ChatActivity.dismissAttachPopupFor(activity);
  }
}
