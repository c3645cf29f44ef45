/*
 * Deletes one message by id from the app database on a separate thread; any failure is logged
 * under the chat tag and not rethrown.
 */
package unnamed;

import android.util.Log;

class DeleteMessageThread extends Thread {

    final long messageId;

    final Chat dialog;

    DeleteMessageThread(final Chat dialog, final long messageId) {
        super();
        this.dialog = dialog;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        try {
            MessengerApp.getInstance().getDatabase().deleteMessages(new long[]{this.messageId});
        } catch (Throwable e) {
            Log.e(Chat.TAG, "Failed to delete message from DB!", e);
        }
    }
    
}
