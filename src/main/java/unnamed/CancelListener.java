/*
 * Cancels the captcha through CaptchaActivity on a click of any dialog button it is set on, since
 * neither the dialog nor the which index is read.
 */
package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.CaptchaActivity;

public class CancelListener implements DialogInterface.OnClickListener {
	final CaptchaActivity activity;

	public CancelListener(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CaptchaActivity.cancelCaptchaFrom(activity);
	}
}
