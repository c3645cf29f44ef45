/*
 * Drives the login screen from status messages mapped by ordinal. LOGIN_STARTED only shows
 * progress and keeps the callback registered, so later statuses still arrive. Captcha, failure,
 * success and network error each unregister the callback and close the progress before acting.
 * Codes without a case are ignored.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dormeto.vkmessenger.CaptchaActivity;
import com.dormeto.vkmessenger.LoginActivity;
import com.dormeto.vkmessenger.R;

public class LoginHandler extends Handler {
    final LoginActivity activity;

    public LoginHandler(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (StatusCode.fromOrdinal(msg.what)) {

            case LOGIN_STARTED:
                activity.progressController.showProgress(R.string.login_started);
                break;

            case CAPTCHA_NEEDED:
                activity.unregisterCallback();
                activity.progressController.dismissProgress();
                // A captcha screen opens only when none is already active. It receives the image
                // URL and sid from the message bundle, and its result returns to the activity
                // under request code 2.
                if (!CaptchaActivity.active.get()) {
                    Intent i = new Intent(activity, CaptchaActivity.class);
                    i.putExtra("captchaUrl", msg.getData().getString("extra_captcha_img"));
                    i.putExtra("captchaSid", msg.getData().getString("extra_captcha_sid"));
                    activity.startActivityForResult(i, 2);
                }
                break;


            case LOGIN_FAILED:
                activity.unregisterCallback();
                activity.progressController.dismissProgress();
                activity.alertController.showNeutralDialog(R.string.error, R.string.error_login, R.string.ok);
                break;
            case LOGIN_SUCCESSFUL:
                activity.unregisterCallback();
                activity.progressController.dismissProgress();
                // Hands over to the activity's onLoginSuccess only after the progress is closed.
                LoginActivity.onLoginSuccess(activity);
                break;
            case NETWORK_ERROR:
                activity.unregisterCallback();
                activity.progressController.dismissProgress();
                activity.alertController.showNeutralDialog(R.string.error, R.string.error_network, R.string.ok);
                break;
        }
    }
}
