package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

import java.util.TimerTask;

public class ScreenClearTimerTask extends TimerTask
{
  final ChatActivity activity;

  private ScreenClearTimerTask(ChatActivity activity)
  {
    this.activity = activity;
  }

  public ScreenClearTimerTask(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  @Override
  public void run()
  {
    // Clears the text only if no typing status was stamped in the last 5000 ms and the chat is
    // marked online.
    if ((ChatActivity.getLastTypingStatusTime(activity).get() < System.currentTimeMillis() - 5000L) && (ChatActivity.getChatOnline(activity).get()))
      activity.runOnUiThread(new ClearTypingTextTask(this));
  }
}
