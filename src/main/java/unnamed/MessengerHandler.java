/*
 * Implements the invites listener by posting one of two message codes to itself. The refresh code
 * applies the invites model's queued changes and the badge code refreshes the activity's search
 * badge.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.MessengerActivity;

/**
 * Turns refresh and badge requests into messages, so the work runs on the looper this handler was
 * created on.
 */
public class MessengerHandler extends Handler implements InvitesListener {

    final MessengerActivity activity;

    /**
     * These are constant variables, which lets them serve as case labels in handleMessage; any
     * other code is ignored.
     */
    private final int refreshMessage = 0;
    private final int badgeMessage = 1;

    private MessengerHandler(final MessengerActivity activity) {
        super();
        this.activity = activity;
    }

    public MessengerHandler(final MessengerActivity activity, MessengerInitThread marker) {
        this(activity);
    }

    @Override
    public void onInvitesAdded() {
        sendMessage(obtainMessage(refreshMessage));
    }

    @Override
    public void onInvitesChanged() {
        sendMessage(obtainMessage(badgeMessage));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case refreshMessage:
                MessengerApp.getInstance().getInvitesModel().applyQueued();
                break;
            case badgeMessage:
                MessengerActivity.refreshSearchBadge(activity);
                break;
            default:
                break;
        }
    }
}
