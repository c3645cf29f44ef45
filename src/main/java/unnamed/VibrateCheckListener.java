/*
 * Saves the vibrate switch to the prefs, then sets GCMIntentService's static vibrateEnabled flag
 * to the same value so both agree.
 */
package unnamed;

import android.widget.CompoundButton;

import com.dormeto.vkmessenger.GCMIntentService;
import com.dormeto.vkmessenger.SettingsActivity;

public class VibrateCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity activity;

	public VibrateCheckListener(SettingsActivity activity) {
		this.activity = activity;

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MessengerApp.getInstance().getPrefs().setVibrate(isChecked);
		GCMIntentService.vibrateEnabled.set(isChecked);
	}
}
