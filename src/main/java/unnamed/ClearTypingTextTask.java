/*
 * UI-thread step of the typing timer that empties the chat's status view once the typing banner
 * has expired.
 */
package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

class ClearTypingTextTask
  implements Runnable
{
  final TypingClearTimerTask owner;

  ClearTypingTextTask(TypingClearTimerTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    ChatActivity.getStatusView(owner.activity).setText("");
  }
}
