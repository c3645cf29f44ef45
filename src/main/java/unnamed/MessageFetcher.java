/*
 * Worker that loads one message by the id given to setMessageId and queues the first returned
 * conversation as ADD_MSG; a failure is only logged.
 */
package unnamed;

import android.util.Log;

import java.util.List;

public class MessageFetcher extends BackgroundWorker {
    private long messageId;

    public MessageFetcher() {
        super("VKMessageFetcher");
    }

    protected void doWork() {
        List<Conversation> conversations;
        try {
            conversations = MessengerApp.getInstance().getApi().getMessagesById(messageId);
            if (conversations != null && conversations.size() > 0) {
                MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, conversations.get(0)));
            }
        } catch (Throwable th) {
            Log.e(this.name, "Failed to load message: " + messageId, th);
        }
    }

    public void setMessageId(long msgId) {
        this.messageId = msgId;
        // Uses the default ten-minute interval: start() returns false and fetches nothing while a
        // run is active or within ten minutes of the last normal run, though the id is stored
        // either way.
        start();
    }
}
