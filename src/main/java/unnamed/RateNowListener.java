/*
 * Handles the rate dialog's accept button: it records in the preferences that rating was
 * submitted, then opens this app's own store listing.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateNowListener implements DialogInterface.OnClickListener {
    final RateDialogTask task;
    final AppPreferences prefs;

    RateNowListener(RateDialogTask task, AppPreferences prefs) {
        this.task = task;
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Once submitted, shouldRequestRating never asks again.
        prefs.markRatingSubmitted();
        // Saving comes first, so it holds even if this launch throws because no app handles the
        // market link.
        task.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + task.activity.getPackageName())));
    }
}
