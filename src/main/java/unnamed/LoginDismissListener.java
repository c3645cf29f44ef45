/*
 * When the login progress dialog is dismissed, cancels the login task the activity currently holds
 * and asks for its thread to be interrupted.
 */
package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.LoginActivity;

class LoginDismissListener implements DialogInterface.OnDismissListener {
    final LoginTask loginTask;

    LoginDismissListener(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LoginActivity.getLoginTask(loginTask.activity).cancel(true);
    }
}
