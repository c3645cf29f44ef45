/*
 * Adds one user to the multichat shown by MultichatAdminActivity through the API. onPreExecute
 * shows progress on the UI thread and doInBackground makes the network call. onPostExecute then
 * dismisses progress and either appends the user to the activity's member list or shows an error
 * toast. The activity and user id are fixed at construction, so each instance serves one add
 * request.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

public class AddMultichatUserTask extends AsyncTask<Void, Void, Boolean> {

    final MultichatAdminActivity activity;
    private long userId;

    public AddMultichatUserTask(final MultichatAdminActivity activity, long userId) {
        this.activity = activity;
        this.userId = userId;
    }

    /**
     * Any Throwable from the API call leaves result false, which onAddUserDone turns into the
     * error toast.
     */
    protected Boolean addUserInBackground(Void... params) {
        Boolean result = false;
        try {
            if (MultichatAdminActivity.getChat(activity) != null) {
                VKApiWrapper api = MessengerApp.getInstance().getApi();
                api.addChatUser(MultichatAdminActivity.getChatId(activity), userId);
            }
            result = true;
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Progress is dismissed first, so it closes on both success and failure.
     */
    protected void onAddUserDone(Boolean result) {
        MultichatAdminActivity.getProgressController(activity).dismissProgress();
        if (result) {
            MessengerApp app = MessengerApp.getInstance();
            // The added member is looked up by id in the user cache, so the list gets the
            // stored user object.
            MultichatAdminActivity.addMember(activity, app.getUserCache().get(userId));
        } else {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.error_multichat_add_user);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return addUserInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onAddUserDone(result);
    }

    @Override
    protected void onPreExecute() {
        MultichatAdminActivity.getProgressController(activity).showProgress(R.string.add_multichat_progress);
    }
}
