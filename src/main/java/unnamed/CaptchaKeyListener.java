package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.dormeto.vkmessenger.CaptchaActivity;

public class CaptchaKeyListener implements View.OnKeyListener {
	final CaptchaActivity activity;

	public CaptchaKeyListener(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean ret = false;
		// Enter submits the typed key, as the OK button does, and is consumed. Other keys pass on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			CaptchaActivity.submitCaptchaFrom(activity);
			ret = true;
		}
		return ret;
	}
}
