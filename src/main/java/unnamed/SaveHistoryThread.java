/*
 * Named thread that writes a batch of messages to the local database, keeping that write off
 * LoadHistoryTask's UI-thread progress step.
 */
package unnamed;

import java.util.List;

class SaveHistoryThread extends Thread
{
  final LoadHistoryTask owner;
  final List messages;

  SaveHistoryThread(LoadHistoryTask owner, String threadName, List messages)
  {
    super(threadName);
    this.owner = owner;
    this.messages = messages;
  }

  @Override
  public void run()
  {
    MessengerApp.getInstance().getDatabase().saveMessages(messages);
  }
}
