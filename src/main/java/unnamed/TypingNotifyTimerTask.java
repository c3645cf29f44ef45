package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

import java.util.TimerTask;

public class TypingNotifyTimerTask extends TimerTask
{
  String tag = "SendUserTypingTask";
  final ChatActivity activity;

  private TypingNotifyTimerTask(ChatActivity activity)
  {
    this.activity = activity;
  }

  public TypingNotifyTimerTask(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  @Override
  public void run()
  {
    // Notifies only if the last-input time is within 5000 ms, using a new thread so the network
    // call stays off the timer.
    if (ChatActivity.getLastInputTime(activity).get() >= System.currentTimeMillis() - 5000L)
      new TypingNotifyThread(this).start();
  }
}
