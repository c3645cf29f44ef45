/*
 * When the signup progress dialog is dismissed, this cancels the signup task the activity
 * currently holds, found through task.activity rather than the stored task.
 */
package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.SignupActivity;

class SignupDismissListener implements DialogInterface.OnDismissListener {
	final SignupTask task;

	SignupDismissListener(SignupTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SignupActivity.getSignupTask(task.activity).cancel(true);
	}

}
