/*
 * Sends the signup confirmation on a background thread and handles the outcome on the UI thread.
 * onPreExecute shows the progress message. confirmRegistration passes three strings to the API and
 * returns 1, the API's error code, or -1 on any other failure. Code 1 returns the activity's
 * result, codes 100 and 1110 flag the code field, and any other code shows a generic error dialog.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.SignupConfirmActivity;

public class SignupConfirmTask extends AsyncTask<String, Void, Integer> {
	final SignupConfirmActivity activity;
	/**
	 * Set to the API's reply on success and to null after an API error.
	 */
	private String result;

	public SignupConfirmTask(SignupConfirmActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		return confirmRegistration(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onConfirmResult(result);
	}

	@Override
	protected void onPreExecute() {
		SignupConfirmActivity.getProgressController(activity).showProgressMessage(
				R.string.signup_confirmation_progress);
	}

	protected Integer confirmRegistration(String... params) {
		// The code starts as 1, meaning success, so a call that returns normally yields 1.
		int errorCode = 1;
		try {
			result = MessengerApp.getInstance().getApi().confirmSignupCode(params[0],
					params[1], params[2]);
		} catch (ApiException e) {
			result = null;
			errorCode = e.code;
		} catch (Throwable e) {
			Log.e("SignupConfirmTask", "Failed to confirm registration!", e);
			errorCode = -1;
		}
		// Any other exception gives -1, which takes the default branch in onConfirmResult.
		return errorCode;
	}

	protected void onConfirmResult(Integer errorCode) {
		SignupConfirmActivity.getProgressController(activity).dismissProgress();

		switch (errorCode) {
		case 1:
			SignupConfirmActivity.returnResultOf(activity);
			break;
		case 100:
		case 1110:
			SignupConfirmActivity.getAlertController(activity).showNeutralDialog(
					R.string.error,
					R.string.error_signup_confirm_code,
					R.string.ok);
			// Focusing and selecting the code lets the user type over it at once.
			SignupConfirmActivity.getCodeFieldOf(activity).requestFocus();
			SignupConfirmActivity.getCodeFieldOf(activity).selectAll();
			SignupConfirmActivity.setStatusIconOf(activity, SignupConfirmActivity.getCodeStatusIcon(activity),
					FieldStatus.ERROR);
			break;
		default:
			// unexpected error
			SignupConfirmActivity.getAlertController(activity).showNeutralDialog(
					R.string.error,
					R.string.error_signup_unexpected,
					R.string.ok);
			break;
		}
	}
}
