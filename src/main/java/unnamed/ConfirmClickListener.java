/*
 * Forwards a click to SignupConfirmActivity.confirmSignup for the activity it was built with; the
 * clicked view is ignored.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.SignupConfirmActivity;

public class ConfirmClickListener implements View.OnClickListener {
	final SignupConfirmActivity activity;

	public ConfirmClickListener(SignupConfirmActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SignupConfirmActivity.confirmSignup(activity);
	}
}
