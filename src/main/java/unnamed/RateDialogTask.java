/*
 * Waits three seconds off the UI thread, then shows a two-button rating dialog. The later button
 * has no listener, and the rate-now button gets a RateNowListener holding the preferences.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.MusicActivity;
import com.dormeto.vkmessenger.R;

public class RateDialogTask extends AsyncTask<Void, Void, Void> {
    final MusicActivity activity;

    RateDialogTask(final MusicActivity activity) {
        this.activity = activity;
    }

    protected Void sleepInBackground(Void... params) {
        try {
            // An interruption ends the wait early, and the dialog still appears.
            Thread.sleep(3000L);
        } catch (Throwable e) {
        }
        return null;
    }

    public void onRateDialogShown(Void result) {
        AppPreferences pref = MessengerApp.getInstance().getPrefs();
        // The request is recorded before the dialog is built, whichever button is chosen later.
        pref.markRatingRequested();
        MusicActivity.getToastHelper(activity).showTwoButtonDialog(
                R.string.rate_title_label,
                R.string.rate_label,
                R.string.rate_later_label,
                null,
                R.string.rate_now_label,
                new RateNowListener(this, pref));
    }

    @Override
    protected Void doInBackground(Void... params) {
        return sleepInBackground(params);
    }

    @Override
    public void onPostExecute(Void result) {
        onRateDialogShown(result);
    }
}
