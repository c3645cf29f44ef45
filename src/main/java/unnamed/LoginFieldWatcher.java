package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dormeto.vkmessenger.LoginActivity;

/**
 * Shared by the phone and password fields: the Login button is enabled only while both are filled.
 */
public class LoginFieldWatcher implements TextWatcher {
	final LoginActivity activity;

	public LoginFieldWatcher(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		LoginActivity.getLoginButton(activity).setEnabled(LoginActivity.canLogin(activity));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
