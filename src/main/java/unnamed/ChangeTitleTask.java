/*
 * Renames the multichat through the API in the background, then brings the activity in line with
 * the outcome. On success the local chat object gets the new title and a confirmation toast
 * appears. On failure the subject input is reset to the chat's stored title, so the field stops
 * showing the rejected text. Progress is shown in onPreExecute and is dismissed first in the
 * completion handler.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

public class ChangeTitleTask extends AsyncTask<Void, Void, Boolean> {

    final MultichatAdminActivity activity;
    private String newTitle;

    public ChangeTitleTask(final MultichatAdminActivity activity, String newTitle) {
        this.activity = activity;
        this.newTitle = newTitle;
    }

    /**
     * The result is true only when changeChatTitle returns without throwing; any Throwable counts
     * as failure.
     */
    protected Boolean changeTitleInBackground(Void... params) {
        Boolean result = false;
        try {
            MessengerApp.getInstance().getApi().changeChatTitle(
                    MultichatAdminActivity.getChatId(activity),
                    newTitle);
            result = true;
        } catch (Throwable e) {
        }
        return result;
    }

    protected void onChangeTitleDone(Boolean result) {
        MultichatAdminActivity.getProgressController(activity).dismissProgress();
        if (result) {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.multichat_title_changed);
            // The local title changes only after the server accepted the rename, which keeps the
            // two in step.
            if (MultichatAdminActivity.getChat(activity) != null) {
                MultichatAdminActivity.getChat(activity).setTitle(newTitle);
            }
        } else {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.error_multichat_change_title);
            MultichatAdminActivity.getSubjectInput(activity).setText(MultichatAdminActivity.getChat(activity).getTitle());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return changeTitleInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onChangeTitleDone(result);
    }

    @Override
    protected void onPreExecute() {
        MultichatAdminActivity.getProgressController(activity).showProgress(R.string.change_multichat_title_progress);
    }
}
