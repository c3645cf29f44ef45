/*
 * Opens the activity's context menu for the music list whenever the attached view is clicked,
 * whichever view that is.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicContextClickListener implements
        View.OnClickListener {
    final MusicActivity activity;

    public MusicContextClickListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.openContextMenu(MusicActivity.getMusicList(activity));
    }
}
