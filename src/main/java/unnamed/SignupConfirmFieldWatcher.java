/*
 * Judges the confirm screen's fields as the user types. Each watched field has its own instance,
 * and the id of its status icon picks the update to run. A password edit sets both the password
 * icon and the confirm icon, while a confirm edit sets only its own icon. Any other field's icon
 * goes back to UNKNOWN. After each edit the confirm button is enabled only while isFormValid
 * holds.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.SignupConfirmActivity;

public class SignupConfirmFieldWatcher implements TextWatcher {
	final SignupConfirmActivity activity;
	/**
	 * This is the watched field's own status icon; its id chooses the branch in onTextChanged.
	 */
	private ImageView imageView;

	public SignupConfirmFieldWatcher(SignupConfirmActivity activity,
			ImageView statusIcon) {
		this.activity = activity;
		this.imageView = statusIcon;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after onTextChanged has set the icons for this edit.
		SignupConfirmActivity.getConfirmButton(activity).setEnabled(SignupConfirmActivity.isFormValid(activity));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		switch (imageView.getId()) {
		case R.id.signup_password_status:
			updatePasswordStatus();
			break;
		case R.id.signup_password_confirm_status:
			updateConfirmStatus();
			break;
		default:
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.UNKNOWN);
		}
	}

	private void updatePasswordStatus() {
		int passwordLen = SignupConfirmActivity.getPasswordTextOf(activity).length();
		// An empty password is not judged yet. For example, "abc" (3 characters) gives ERROR, and
		// "abcdef" (6) gives OK.
		if (passwordLen == 0) {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.UNKNOWN);
		} else if (passwordLen < 6) {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.ERROR);
			// While the password is too short the confirm icon is never OK. For example, "abc"
			// matched by "abc" gives UNKNOWN, and "abc" against "ab" gives ERROR.
			if (SignupConfirmActivity.isPasswordsMatchOf(activity)
					|| SignupConfirmActivity.getPassword2TextOf(activity).length() == 0) {
				SignupConfirmActivity.setStatusIconOf(activity, SignupConfirmActivity.getPassword2StatusIcon(activity),
						FieldStatus.UNKNOWN);
			} else {
				SignupConfirmActivity.setStatusIconOf(activity, SignupConfirmActivity.getPassword2StatusIcon(activity),
						FieldStatus.ERROR);
			}
		} else {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.OK);
			// With a valid password the confirm icon shows whether it matches: OK on a match, ERROR
			// otherwise, and UNKNOWN while the confirm field is empty.
			if (!SignupConfirmActivity.isPasswordsMatchOf(activity)) {
				SignupConfirmActivity.setStatusIconOf(activity, SignupConfirmActivity.getPassword2StatusIcon(activity),
						SignupConfirmActivity.getPassword2TextOf(activity).length() == 0 ? FieldStatus.UNKNOWN : FieldStatus.ERROR);
			} else {
				SignupConfirmActivity.setStatusIconOf(activity, SignupConfirmActivity.getPassword2StatusIcon(activity),
						FieldStatus.OK);
			}
		}
	}

	private void updateConfirmStatus() {
		// The confirm icon stays UNKNOWN until there is confirm text and isPasswordValidOf holds,
		// so a match against a rejected password never shows OK.
		if (SignupConfirmActivity.getPassword2TextOf(activity).length() == 0
				|| !SignupConfirmActivity.isPasswordValidOf(activity)) {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.UNKNOWN);
		} else if (SignupConfirmActivity.isPasswordsMatchOf(activity)) {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.OK);
		} else {
			SignupConfirmActivity.setStatusIconOf(activity, imageView, FieldStatus.ERROR);
		}
	}
}
