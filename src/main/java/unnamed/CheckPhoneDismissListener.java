/*
 * When the phone-check progress dialog is dismissed, for whatever reason, this cancels the check
 * task that the activity currently holds, found through task.activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.SignupActivity;

class CheckPhoneDismissListener implements DialogInterface.OnDismissListener {
	final CheckPhoneTask task;

	CheckPhoneDismissListener(CheckPhoneTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SignupActivity.getCheckPhoneTask(task.activity).cancel(true);
	}
}
