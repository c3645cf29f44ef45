/*
 * Forwards dialog events to MessengerActivity. Friend changes are posted to the UI thread to apply
 * pending dialog updates, and an applied queue refreshes the messages badge on the calling thread.
 */
package unnamed;

import com.dormeto.vkmessenger.MessengerActivity;

public class MessengerCallback implements DialogsListener {

    final MessengerActivity activity;

    private MessengerCallback(final MessengerActivity activity) {
        this.activity = activity;
    }

    public MessengerCallback(final MessengerActivity activity, MessengerInitThread marker) {
        this(activity);
    }

    @Override
    public void onFriendsChanged() {
        activity.runOnUiThread(new RefreshRunnable(MessengerCallback.this));
    }

    @Override
    public void onQueueApplied() {
        MessengerActivity.refreshMessagesBadge(activity);
    }

}
