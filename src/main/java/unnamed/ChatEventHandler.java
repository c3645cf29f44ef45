/*
 * Bridges friend and dialog events into the chat screen. Callbacks about this chat's peer, matched
 * against either the contact uid or the chat id, become Handler messages, so list refreshes and
 * the typing banner run in handleMessage on the handler's looper thread. Online changes go through
 * runOnUiThread instead. Reload and read-state events redraw the list and selection bar. Deletions
 * and cleared history first drop selections of messages that are gone. A typing event also stamps
 * the last typing time that TypingClearTimerTask reads.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.R;

public class ChatEventHandler extends Handler
  implements FriendsListener, DialogEventListener
{
  final ChatActivity activity;
  private final String uidExtraKey = "uid";
  private final int whatReload = 0;
  private final int whatRefresh = 1;
  private final int whatTyping = 2;
  private final int whatReserved = 3;
  private final int whatUpdate = 4;
  private final int whatHistoryCleared = 5;

  private ChatEventHandler(ChatActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The marker argument is ignored; it only selects this public constructor over the private one.
   */
  public ChatEventHandler(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  @Override
  public void onChatUpdated()
  {
    ChatActivity.updateSelectionBarFor(activity);
  }

  @Override
  public void onMessagesAdded(long peerId)
  {
    // Events for other dialogs are dropped; a peer id matches either this chat's contact uid or
    // its chat id.
    if ((ChatActivity.getContactUid(activity).longValue() == peerId) || (ChatActivity.getChatId(activity).longValue() == peerId))
      sendMessage(obtainMessage(whatReload));
  }

  @Override
  public void onMessageDeleted(long peerId, long messageId)
  {
    if ((ChatActivity.getContactUid(activity).longValue() == peerId) || (ChatActivity.getChatId(activity).longValue() == peerId))
      sendMessage(obtainMessage(whatUpdate));
  }

  @Override
  public void onHistoryCleared(long peerId)
  {
    if ((ChatActivity.getContactUid(activity).longValue() == peerId) || (ChatActivity.getChatId(activity).longValue() == peerId))
      sendMessage(obtainMessage(whatHistoryCleared));
  }

  @Override
  public void onQueueApplied()
  {
  }

  @Override
  public void onMessageReadChanged(long messageId)
  {
    sendMessage(obtainMessage(whatRefresh));
  }

  @Override
  public void onUserTyping(long uid)
  {
    // This is stamped on the calling thread before posting, so the clearing timer sees the new
    // time without waiting for the message to be handled.
    ChatActivity.getLastTypingStatusTime(activity).set(System.currentTimeMillis());
    Message message = obtainMessage(whatTyping);
    // handleMessage reads the uid back under the same "extraUid" key.
    message.getData().putLong("extraUid", uid);
    sendMessage(message);
  }

  @Override
  public void onFriendOnlineChanged(long uid)
  {
    activity.runOnUiThread(new OnlineStateUpdateTask(this, uid));
  }

  @Override
  public void onFriendsChanged()
  {
  }

  @Override
  public void onFriendRemoved(long uid)
  {
  }

  @Override
  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    case whatReload:
    case whatRefresh:
      ChatActivity.notifyAdapterChangedFor(activity);
      ChatActivity.updateSelectionBarFor(activity);
      break;
    case whatTyping:
      ChatActivity.getStatusView(activity).setGravity(Gravity.LEFT);
      long uid = message.getData().getLong("extraUid");
      User user = MessengerApp.getInstance().getUserCache().get(uid);
      StringBuilder builder = new StringBuilder();
      // With no cached user, the banner shows only the typing text, without a name prefix.
      if (user != null)
        builder.append(user.name).append(" ");
      builder.append(activity.getString(R.string.user_is_typing));
      ChatActivity.getStatusView(activity).setText(builder.toString());
      break;
    case whatUpdate:
    case whatHistoryCleared:
      ChatActivity.getAdapter(activity).removeMissingSelections();
      ChatActivity.notifyAdapterChangedFor(activity);
      ChatActivity.updateSelectionBarFor(activity);
      break;
    default:
      break;
    }
  }
}
