/*
 * Loads one page of audio records for a user and puts it into MusicActivity's music adapter. The
 * owner id comes from the first execute argument and the offset from the constructor. A zero
 * offset replaces the adapter contents, while any other offset appends to them. On completion or
 * cancellation the task clears the activity's load-task slot under the activity's lock, so
 * hasLoadTaskOf checks stop seeing a running load.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.MusicActivity;
import com.dormeto.vkmessenger.R;

import java.util.List;

public class GetMusicTask extends AsyncTask<Long, Void, List> {

    final MusicActivity activity;
    private long offset;
    private long ownerId;
    /**
     * Set on the background thread for API error code 201 and read in onAudioLoaded, where it
     * takes precedence over any result.
     */
    private boolean accessDenied;

    public GetMusicTask(final MusicActivity activity, final int offset) {
        this.activity = activity;
        this.offset = offset;
    }

    private void unlockAndReset() {
        MusicActivity.getLock(activity).lock();
        try {
            MusicActivity.setLoadTask(activity, null);
        } finally {
            MusicActivity.getLock(activity).unlock();
        }
    }

    /**
     * Only the first element of uids is read, so execute needs at least one id.
     */
    protected List loadAudioInBackground(Long... uids) {
        List result = null;
        try {
            ownerId = uids[0];
            result = MessengerApp.getInstance().getApi().getAudio(Long.valueOf(ownerId), null, null, offset);
            // Own list is empty: fall back to a search with an empty query
            if ((result == null || result.size() == 0) && ownerId == MessengerApp.getInstance().getUserId().longValue()) {
                result = MessengerApp.getInstance().getApi().searchAudio("", Long.valueOf(offset));
            }
        } catch (Throwable e) {
            if (e instanceof ApiException) {
                if (((ApiException) e).code == 201) {
                    accessDenied = true;
                }
            }
            Log.e("GetMusicTask", "Failed to get list of audio records!", e);
            result = null;
        }
        return result;
    }

    public void onAudioLoaded(List result) {
        activity.setLoadingVisible(false);
        unlockAndReset();
        if (accessDenied) {
            MusicActivity.getToastHelper(activity).showMessage(R.string.error_music_access_denied);
        } else if (result != null) {
            // When the owner changes, the current uid is updated and the add button is shown only
            // for an owner other than the signed-in user.
            if (MusicActivity.getCurrentUid(activity) != this.ownerId) {
                MusicActivity.setCurrentUid(activity, this.ownerId);
                MusicActivity.getPlayerView(activity).setAddBtnVisible(MusicActivity.getCurrentUid(activity) != MessengerApp.getInstance().getUserId().longValue());
            }
            if (offset == 0) {
                MusicActivity.getMusicAdapter(activity).clearCache();
            }
            MusicActivity.getMusicAdapter(activity).addItems(result);
            MusicActivity.getMusicAdapter(activity).notifyDataSetChanged();
            // A successful load may start a rating dialog task, which is stored on the activity as
            // its pending task.
            if (MessengerApp.getInstance().getPrefs().shouldRequestRating()) {
                MusicActivity.setPendingTask(activity, new RateDialogTask(activity));
                MusicActivity.getPendingTask(activity).execute(new Void[]{null, null, null});
            }
        } else {
            MusicActivity.getToastHelper(activity).showMessage(R.string.error_music_load);
        }
    }

    @Override
    protected List doInBackground(Long... params) {
        return loadAudioInBackground(params);
    }

    /**
     * A cancelled task never reaches onPostExecute, so the load-task slot is also cleared here.
     */
    @Override
    protected void onCancelled() {
        unlockAndReset();
    }

    @Override
    public void onPostExecute(List result) {
        onAudioLoaded(result);
    }

    @Override
    public void onPreExecute() {
        activity.setLoadingVisible(true);
    }
}
