/*
 * Thread started by TypingNotifyTimerTask that tells the server the user is typing in this chat. A
 * failure is only logged, under the timer task's tag.
 */
package unnamed;

import android.util.Log;

import com.dormeto.vkmessenger.ChatActivity;

class TypingNotifyThread extends Thread
{
  final TypingNotifyTimerTask owner;

  TypingNotifyThread(TypingNotifyTimerTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    try
    {
      MessengerApp.getInstance().getApi().sendTyping(ChatActivity.getContactUid(owner.activity), ChatActivity.getChatId(owner.activity));
    }
    catch (Throwable e)
    {
      Log.e(owner.tag, "Failed to notify about typing...", e);
    }
  }
}
