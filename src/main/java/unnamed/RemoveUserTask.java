/*
 * Removes one user from the activity's multichat through the API while a progress dialog is shown.
 * Afterwards it drops that user from the activity's members or shows an error toast.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

public class RemoveUserTask extends AsyncTask<Void, Void, Integer> {

    final MultichatAdminActivity activity;
    private long userId;

    public RemoveUserTask(final MultichatAdminActivity activity, long userId) {
        this.activity = activity;
        this.userId = userId;
    }

    /**
     * Returns the API's integer reply, or null when the call throws.
     */
    protected Integer removeUserInBackground(Void... params) {
        Integer result = null;
        try {
            result = MessengerApp.getInstance().getApi().removeChatUser(
                    MultichatAdminActivity.getChatId(activity),
                    userId);
        } catch (Throwable e) {
        }
        return result;
    }

    protected void onRemoveUserDone(Integer result) {
        MultichatAdminActivity.getProgressController(activity).dismissProgress();
        // Only a reply equal to 1 counts as success; 0, any other number or null shows the remove
        // error.
        if (result != null && result.equals(1)) {
            activity.removeMemberById(userId);
        } else {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.error_multichat_remove_user);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return removeUserInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onRemoveUserDone(result);
    }

    @Override
    protected void onPreExecute() {
        MultichatAdminActivity.getProgressController(activity).showProgress(R.string.remove_multichat_progress);
    }
}
