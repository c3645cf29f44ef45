/*
 * Runs the settings activity's logout when its view is clicked; the clicked view itself is not
 * used.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.SettingsActivity;

public class ExitClickListener implements View.OnClickListener {
	final SettingsActivity activity;

	public ExitClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SettingsActivity.performLogout(activity);
	}
}
