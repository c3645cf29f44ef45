package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.AttachMapActivity;

/**
 * The attach button of the map screen: returns the picked point to the caller.
 */
public class CaptureClickListener implements View.OnClickListener {
	private final AttachMapActivity activity;

	public CaptureClickListener(AttachMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AttachMapActivity.sendResult(activity);
	}
}
