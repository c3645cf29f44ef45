/*
 * Plays the tapped track through the app's audio player and reveals the player view.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicItemClickListener implements AdapterView.OnItemClickListener {

    final MusicActivity activity;

    public MusicItemClickListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view,
                            final int position, final long id) {

        // The item is read from the music list at the clicked position rather than from the parent
        // argument.
        final AudioItem item = (AudioItem) MusicActivity.getMusicList(activity).getItemAtPosition(position);
        try {
            // The player view becomes visible only when play returns normally; on a failure the
            // error is only logged and the screen stays unchanged.
            MessengerApp.getInstance().getAudioPlayer().play(item);
            MusicActivity.getPlayerView(activity).setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            Log.e("MusicActivity", "Failed to play audio. Please check your Internet connection!", e);
        }
    }
}
