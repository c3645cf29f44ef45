/*
 * Switches the app language from the settings spinner. The first selection callback only sets the
 * seen flag and changes nothing. A later pick whose code differs from the saved locale is stored,
 * applied to the resources, and followed by an app restart; picking the current language does
 * nothing.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.SettingsActivity;

public class SettingsSpinnerListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;

	public SettingsSpinnerListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		if (!SettingsActivity.isInitialSelectionSeen(activity)) {
			SettingsActivity.setInitialSelectionSeen(activity, true);
		} else {
			if (!MessengerApp.getInstance().getPrefs().getLocale()
					.equals(SettingsActivity.getLanguageCodes(activity)[position])) {
				MessengerApp.getInstance().getPrefs()
						.setLocale((SettingsActivity.getLanguageCodes(activity)[position]));
				LocaleUtil.applyLocale(activity.getBaseContext()
						.getResources());
				AppRestarter.restartApp(activity);

			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}
}
