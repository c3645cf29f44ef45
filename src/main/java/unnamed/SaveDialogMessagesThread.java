/*
 * Named thread that passes a list of messages to the app database's saveMessages call, away from
 * the thread that queued them.
 */
package unnamed;

import java.util.List;

class SaveDialogMessagesThread extends Thread {

    final List messages;

    final DialogsStore owner;

    SaveDialogMessagesThread(final DialogsStore owner, final String name,
            final List messages) {
        super(name);
        this.owner = owner;
        this.messages = messages;
    }

    @Override
    public void run() {
        MessengerApp.getInstance().getDatabase().saveMessages(messages);
    }

}
