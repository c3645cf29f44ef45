/*
 * Checks on a background thread whether a phone number is free for signup, then updates the signup
 * screen from the returned code. onPreExecute shows a progress dialog, and dismissing that dialog
 * cancels the activity's check task. Both completion and cancellation close the dialog. Code 1
 * marks three fields OK and starts a SignupTask. Codes 100 and 1004 show an error dialog plus
 * field errors. Code 1112 and any other code show a server-busy or an unexpected-error dialog.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.SignupActivity;

public class CheckPhoneTask extends AsyncTask<String, Void, Integer> {

	final SignupActivity activity;

	public CheckPhoneTask(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		return checkPhone(params);
	}

	@Override
	protected void onCancelled() {
		SignupActivity.getProgressController(activity).dismissProgress();
	}

	@Override
	protected void onPostExecute(Integer result) {
		onPhoneChecked(result);
	}

	@Override
	protected void onPreExecute() {
		SignupActivity.getProgressController(activity).showProgressDialog(
				activity.getString(R.string.signup_phone_check_progress), null,
				null, new CheckPhoneDismissListener(this));
	}

	protected Integer checkPhone(String... params) {
		// The result stays -1 only when something other than an ApiException is thrown, so it
		// falls into the default unexpected-error branch.
		int result = -1;
		try {
			// params[0] must be the phone number; an empty params array throws here, is caught
			// below, and yields -1.
			result = MessengerApp.getInstance().getApi().checkPhoneNumber(params[0]);
		} catch (ApiException e) {
			result = e.code;
		} catch (Throwable e) {
			Log.e("CheckPhoneTask", "Failed to check phone!", e);
		}
		return result;
	}

	protected void onPhoneChecked(Integer result) {
		SignupActivity.getProgressController(activity).dismissProgress();
		// A result that arrives after the task was cancelled leaves the screen unchanged.
		if (!isCancelled()) {
			switch (result) {
			case 1:
				// phone is available, we can register
				SignupActivity.setStatusIconOf(activity, SignupActivity.getPhoneStatusIcon(activity),
						FieldStatus.OK);
				SignupActivity.setStatusIconOf(activity, SignupActivity.getFirstNameStatusIcon(activity),
						FieldStatus.OK);
				SignupActivity.setStatusIconOf(activity, SignupActivity.getLastNameStatusIcon(activity),
						FieldStatus.OK);

				// The new task is stored on the activity so SignupDismissListener can find and
				// cancel it. The stored sid for this phone goes in as the fourth argument.
				SignupActivity.setSignupTask(activity, new SignupTask(activity));
				SignupActivity.getSignupTask(activity).execute(SignupActivity.getPhoneTextOf(activity),
						SignupActivity.getFirstNameTextOf(activity),
						SignupActivity.getLastNameTextOf(activity),
						SignupActivity.getSid(activity, SignupActivity.getPhoneTextOf(activity)));
				break;
			case 100:
				SignupActivity.getAlertController(activity).showNeutralDialog(
						R.string.error,
						R.string.error_phone_invalid,
						R.string.ok);
				SignupActivity.showFieldErrorsOf(activity);
				break;
			case 1004:
				SignupActivity.getAlertController(activity).showNeutralDialog(
						R.string.error,
						R.string.error_phone_already_in_use,
						R.string.ok);
				SignupActivity.showFieldErrorsOf(activity);
				break;
			case 1112:
				// server busy
				SignupActivity.getAlertController(activity).showNeutralDialog(
						R.string.error,
						R.string.error_signup_server_busy,
						R.string.ok);
				break;
			default:
				// unexpected error
				SignupActivity.getAlertController(activity).showNeutralDialog(
						R.string.error,
						R.string.error_signup_unexpected,
						R.string.ok);
				break;
			}
		}
	}
}
