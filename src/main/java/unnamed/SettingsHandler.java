/*
 * Handles logout results: every message first closes the progress dialog. EXIT then finishes
 * exiting, and EXIT_ERROR unregisters the callback and shows an error.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.SettingsActivity;

public class SettingsHandler extends Handler {
	final SettingsActivity activity;

	public SettingsHandler(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressController.dismissProgress();

		// msg.what holds a StatusCode ordinal; any other code only closes the progress dialog.
		switch (StatusCode.fromOrdinal(msg.what)) {
		case EXIT:
			SettingsActivity.performExit(activity);
			break;
		case EXIT_ERROR:
			activity.unregisterCallback();
			SettingsActivity.showExitError(activity);
			break;
		default:
			break;
		}
	}
}
