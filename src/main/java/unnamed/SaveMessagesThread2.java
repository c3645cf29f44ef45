package unnamed;

import java.util.List;

/**
 * Saves the given messages to the database on a separate named thread.
 */
class SaveMessagesThread2 extends Thread {

    final List messages;

    final DialogsStore owner;

    SaveMessagesThread2(final DialogsStore owner, final String name,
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
