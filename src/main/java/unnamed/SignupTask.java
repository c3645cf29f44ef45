/*
 * Runs signup in the background with four strings: phone, first name, last name and sid, in the
 * order CheckPhoneTask passes them. On success the returned value is saved as the sid for that
 * phone, and the activity opens the confirm step. Code 1112 shows a server-busy dialog and any
 * other code an unexpected-error dialog. Cancellation only closes the progress dialog.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.SignupActivity;

public class SignupTask extends AsyncTask<String, Void, Integer> {
	final SignupActivity activity;
	private String signupResult;

	SignupTask(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		return performSignup(params);
	}

	@Override
	protected void onCancelled() {
		SignupActivity.getProgressController(activity).dismissProgress();

	}

	@Override
	protected void onPostExecute(Integer result) {
		onSignupResult(result);
	}

	@Override
	protected void onPreExecute() {
		// Closes any progress dialog still open before the signup dialog replaces it.
		SignupActivity.getProgressController(activity).dismissProgress();
		SignupActivity.getProgressController(activity).showProgressDialog(
				activity.getString(R.string.signup_progress), null, null,
				new SignupDismissListener(SignupTask.this));
	}

	protected Integer performSignup(String... params) {
		// The result stays 1 only if both the signup call and putSid return without throwing; any
		// other exception gives -1.
		int result = 1;
		try {
			signupResult = MessengerApp.getInstance()
					.getApi()
					.signup(params[0], params[1], params[2],
							params[3]);

			// The sid is stored under the phone number, params[0].
			SignupActivity.putSid(activity, params[0], signupResult);
		} catch (ApiException e) {
			signupResult = null;
			result = e.code;
		} catch (Throwable e) {
			Log.e("SignupTask", "Failed to perform signup!", e);
			result = -1;
		}
		return result;
	}

	protected void onSignupResult(Integer result) {
		SignupActivity.getProgressController(activity).dismissProgress();

		// A task cancelled through SignupDismissListener doesn't move on to the confirm step.
		if (!isCancelled()) {
			switch (result) {
			case 1:
				activity.openConfirm();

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
