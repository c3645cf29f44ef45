/*
 * Applies the push-notification switch. Turning it on starts GcmRegistrationTask with the
 * activity; turning it off runs RegisterDeviceTask with the saved token and false.
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;

import com.dormeto.vkmessenger.SettingsActivity;

public class PushCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity activity;

	public PushCheckListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			new GcmRegistrationTask().execute(new Context[]{activity, null, null});
		} else {
			new RegisterDeviceTask(activity, MessengerApp.getInstance()
					.getPrefs().getGcmToken()).execute(new Boolean[]{false, null, null});
		}
		// The setting is saved right after the task starts, before its outcome is known.
		MessengerApp.getInstance().getPrefs().setPushEnabled(isChecked);
	}
}
