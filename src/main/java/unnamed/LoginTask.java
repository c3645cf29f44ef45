/*
 * Signs the user in with login, password and an optional captcha answer, then stores the session
 * or reports the error. onPreExecute saves the login and opens a progress dialog that cancels the
 * task when dismissed. doInBackground calls the API and keeps any Throwable in error.
 * handleLoginResult reads both the result and that field on the UI thread. A captcha challenge
 * opens CaptchaActivity for a result instead of showing an error.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;

import com.dormeto.vkmessenger.CaptchaActivity;
import com.dormeto.vkmessenger.LoginActivity;
import com.dormeto.vkmessenger.R;
import com.dormeto.vkmessenger.service.VKService;

import java.io.IOException;

public class LoginTask extends AsyncTask<Void, Void, LoginResult> {

    final LoginActivity activity;
    private String login;
    private String password;
    private String captchaSid;
    private String captchaKey;
    /**
     * Set only when the API call throws, in which case the result stays null; when both are null
     * only the progress dialog is closed.
     */
    private Throwable error;

    public LoginTask(final LoginActivity activity, String login, String password, String captchaSid, String captchaKey) {
        this.activity = activity;
        this.login = login;
        this.password = password;
        this.captchaSid = captchaSid;
        this.captchaKey = captchaKey;
    }

    protected LoginResult loginInBackground(Void... params) {
        LoginResult result = null;
        try {
            result = MessengerApp.getInstance().getApi().login(login, password, captchaSid, captchaKey);
        } catch (Throwable e) {
            error = e;
        }
        return result;
    }

    protected void handleLoginResult(LoginResult result) {
        // The dialog is dismissed before the cancel check, so it closes whatever the outcome.
        activity.progressController.dismissProgress();
        if (!isCancelled()) {
            if (result != null) {
                // The uid, token and secret are written both into the live API object and into
                // preferences.
                MessengerApp app = MessengerApp.getInstance();
                app.setUserId(Long.valueOf(result.uid));
                app.setLoggedIn(true);
                app.getApi().setAccessToken(result.accessToken);
                app.getApi().setSecret(result.secret);
                app.getApi().setUid(result.uid);
                app.getPrefs().setAccessToken(result.accessToken);
                app.getPrefs().setSecret(result.secret);
                app.getPrefs().setUid(result.uid);
                activity.startService(VKService.newIntent(activity, ActionType.SKIP_LOGIN));
                LoginActivity.onLoginSuccess(activity);
            } else if (error != null) {
                // Any IOException is reported as a network error before the API error cases are
                // examined.
                if (error instanceof IOException) {
                    activity.alertController.showNeutralDialog(R.string.error, R.string.error_network, R.string.ok);
                } else {
                    if (error instanceof ApiException) {
                        final ApiException ae = (ApiException) error;
                        // Captcha is requested only when both sid and url are present and
                        // CaptchaActivity is not already active; otherwise the generic login error
                        // dialog appears.
                        if (ae.captchaSid != null && ae.captchaUrl != null && !CaptchaActivity.active.get()) {
                            Intent captchaIntent = new Intent(activity, CaptchaActivity.class);
                            captchaIntent.putExtra("captchaUrl", ae.captchaUrl);
                            captchaIntent.putExtra("captchaSid", ae.captchaSid);
                            // Request code 2 has to match the activity's result handling;
                            // returning here skips the error dialog.
                            activity.startActivityForResult(captchaIntent, 2);
                            return;
                        }
                    }
                    activity.alertController.showNeutralDialog(R.string.error, R.string.error_login, R.string.ok);
                }
            }
        }
    }

    @Override
    protected LoginResult doInBackground(Void... params) {
        return loginInBackground(params);
    }

    @Override
    protected void onCancelled() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the progress dialog
        // has to be closed here.
        activity.progressController.dismissProgress();
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        handleLoginResult(result);
    }

    @Override
    protected void onPreExecute() {
        // The login is saved before the request, so it is kept even when sign-in fails.
        MessengerApp.getInstance().getPrefs().setLogin(login);
        activity.progressController.showProgressDialog(
                activity.getString(R.string.login_started),
                null,
                null,
                new LoginDismissListener(LoginTask.this));
    }

}
