package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.CaptchaActivity;

public class SubmitListener implements DialogInterface.OnClickListener {
	final CaptchaActivity activity;

	public SubmitListener(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The activity reads the typed key and returns it with the sid.
		CaptchaActivity.submitCaptchaFrom(activity);
	}
}
