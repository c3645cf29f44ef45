/*
 * Timer task that clears the typing banner on the UI thread. It does so only when the last typing
 * stamp is more than 5000 ms old (for example 6000 ms) and the chat's online flag is set.
 */
package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

import java.util.TimerTask;

public class TypingClearTimerTask extends TimerTask
{
  final ChatActivity activity;

  private TypingClearTimerTask(ChatActivity activity)
  {
    this.activity = activity;
  }

  public TypingClearTimerTask(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  @Override
  public void run()
  {
    if ((ChatActivity.getLastTypingStatusTime(activity).get() < System.currentTimeMillis() - 5000L) && (ChatActivity.getChatOnline(activity).get()))
      activity.runOnUiThread(new ClearTypingTextTask(this));
  }
}
