/*
 * Adds the player's current track to the signed-in user's audio when another owner holds it, and
 * deletes it when the user owns it. The choice is stored in isAdding on the background thread and
 * read again in onToggleDone. That method picks the toast text, and after a delete it removes the
 * track from the adapter and stops playback. Any successful change may also queue the rating
 * dialog.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.MusicActivity;
import com.dormeto.vkmessenger.R;

public class ToggleAudioTask extends AsyncTask<Void, Void, String> {

    final MusicActivity activity;
    private boolean isAdding;

    private ToggleAudioTask(final MusicActivity activity) {
        this.activity = activity;
    }

    /**
     * The listener argument is not stored; only the activity is kept.
     */
    public ToggleAudioTask(final MusicActivity activity, MusicContextClickListener listener) {
        this(activity);
    }

    /**
     * Returns the API reply, or null when no track is loaded or the call throws.
     */
    protected String toggleInBackground(Void... params) {
        String response = null;
        AudioItem cur = MessengerApp.getInstance().getAudioPlayer().getTrack();
        if (cur != null) {
            try {
                // A track owned by someone else is added, an own track is deleted
                isAdding = cur.ownerId != MessengerApp.getInstance().getUserId().longValue();
                response = isAdding ?
                        MessengerApp.getInstance().getApi().addAudio(Long.valueOf(cur.id), Long.valueOf(cur.ownerId), null) :
                        MessengerApp.getInstance().getApi().deleteAudio(Long.valueOf(cur.id), Long.valueOf(cur.ownerId));
            } catch (Throwable e) {
                Log.e("MusicActivity", "Failed to add/delete audio record!", e);
            }
        }
        return response;
    }

    protected void onToggleDone(String response) {
        if (response == null) {
            MusicActivity.getToastHelper(activity).showMessage(
                    isAdding ? R.string.error_music_add : R.string.error_music_delete);
        } else {
            if (isAdding) {
                MusicActivity.getToastHelper(activity).showMessage(R.string.music_added);
            } else {
                // removeItem reads the player's current track before stop() is called.
                MusicActivity.getMusicAdapter(activity).removeItem(MessengerApp.getInstance().getAudioPlayer().getTrack());
                MessengerApp.getInstance().getAudioPlayer().stop();
                MusicActivity.getToastHelper(activity).showMessage(R.string.music_deleted);
            }
            MusicActivity.getMusicAdapter(activity).notifyDataSetChanged();
            // After a successful add or delete, a rating dialog task may be started and stored on
            // the activity as its pending task.
            if (MessengerApp.getInstance().getPrefs().shouldRequestRating()) {
                MusicActivity.setPendingTask(activity, new RateDialogTask(activity));
                MusicActivity.getPendingTask(activity).execute(new Void[]{null, null, null});
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return toggleInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onToggleDone(result);
    }
}
