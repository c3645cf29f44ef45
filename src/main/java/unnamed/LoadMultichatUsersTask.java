/*
 * Fetches the member list of the activity's chat and replaces the activity's members with it. The
 * progress bar is shown before the request and hidden when the result arrives. A null or empty
 * result, which includes any failed API call, shows an error toast and finishes the activity.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

import java.util.List;

public class LoadMultichatUsersTask extends AsyncTask<Void, Void, List> {

    final MultichatAdminActivity activity;

    private LoadMultichatUsersTask(final MultichatAdminActivity activity) {
        this.activity = activity;
    }

    public LoadMultichatUsersTask(final MultichatAdminActivity activity, MultichatAccessMarker marker) {
        this(activity);
    }

    protected List loadUsersInBackground(Void... params) {
        List result = null;
        try {
            result = MessengerApp.getInstance().getApi().getChatUsers(MultichatAdminActivity.getChatId(activity));
        } catch (Throwable e) {
        }
        return result;
    }

    public void onUsersLoaded(List result) {
        activity.setProgressBarVisibility(false);
        if (result != null && result.size() != 0) {
            // Members are swapped under the activity's lock, the same one CreateMultichatTask
            // takes when it copies ids. The adapter is notified after the lock is released.
            MultichatAdminActivity.getLock(activity).lock();
            try {
                MultichatAdminActivity.getMembers(activity).clear();
                MultichatAdminActivity.getMembers(activity).addAll(result);
            } finally {
                MultichatAdminActivity.getLock(activity).unlock();
            }
            MultichatAdminActivity.getAdapter(activity).notifyDataSetChanged();
            activity.updateParticipantsText();
        } else {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.error_multichat_load_users);
            activity.finish();
        }
    }

    @Override
    protected List doInBackground(Void... params) {
        return loadUsersInBackground(params);
    }

    @Override
    public void onPostExecute(List result) {
        onUsersLoaded(result);
    }

    @Override
    public void onPreExecute() {
        activity.setProgressBarVisibility(true);
    }
}
