/*
 * Handles status messages for the dialogs screen by mapping msg.what to a StatusCode by ordinal. A
 * network error closes the progress and shows an error dialog.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.DialogsActivity;
import com.dormeto.vkmessenger.R;

public class DialogsHandler extends Handler {
    final DialogsActivity activity;

    public DialogsHandler(DialogsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs for every message, including codes with no case below, so any status ends the wait
        // for callbacks.
        activity.unregisterCallback();
        switch (StatusCode.fromOrdinal(msg.what)) {
            case NETWORK_ERROR:
                activity.progressController.dismissProgress();
                activity.alertController.showNeutralDialog(R.string.error, R.string.error_network, R.string.ok);
                break;

        }
    }
}
