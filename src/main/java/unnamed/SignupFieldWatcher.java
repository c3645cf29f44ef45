package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.dormeto.vkmessenger.SignupActivity;

/**
 * An edit clears the field's status icon, since only the server check sets OK or ERROR, then
 * re-checks whether the Sign up button can be enabled.
 */
public class SignupFieldWatcher implements TextWatcher {
	final SignupActivity activity;
	private ImageView statusIcon;

	public SignupFieldWatcher(SignupActivity activity, ImageView statusIcon) {
		this.activity = activity;
		this.statusIcon = statusIcon;
	}

	@Override
	public void afterTextChanged(Editable s) {
		SignupActivity.getSignupButton(activity).setEnabled(SignupActivity.isFormValid(activity));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		SignupActivity.setStatusIconOf(activity, statusIcon, FieldStatus.UNKNOWN);
	}
}
