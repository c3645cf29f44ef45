/*
 * Mirrors focus into selection: the stored view is selected while the listened view has focus and
 * deselected when that view loses it.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.LoginActivity;

public class LoginFocusListener implements View.OnFocusChangeListener {
    final LoginActivity activity;
    final View view;

    public LoginFocusListener(LoginActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        view.setSelected(hasFocus);
    }
}
