/*
 * Creates a new multichat from the members selected in MultichatAdminActivity, then closes the
 * activity and passes back the new chat id. onPreExecute copies the member ids into userIds on the
 * UI thread. doInBackground sends them with the subject text to the API. onChatCreated registers
 * the chat in the dialogs store and returns it as the activity result. The userIds field is shared
 * between these steps and is filled only once onPreExecute has run.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CreateMultichatTask extends AsyncTask<Void, Void, Long> {
    final MultichatAdminActivity activity;

    private CreateMultichatTask(final MultichatAdminActivity activity) {
        this.activity = activity;
    }

    /**
     * The marker argument is not kept; only the activity is stored.
     */
    public CreateMultichatTask(final MultichatAdminActivity activity, MultichatAccessMarker marker) {
        this(activity);
    }

    private Collection userIds;

    /**
     * Returns the new chat id, or null when the API call throws.
     */
    protected Long createChatInBackground(Void... params) {
        Long result = null;
        try {
            VKApiWrapper api = MessengerApp.getInstance().getApi();
            result = api.createChat(userIds,
                    MultichatAdminActivity.getSubjectTextOf(activity));
        } catch (Throwable e) {
        }
        return result;
    }

    protected void onChatCreated(Long result) {
        MultichatAdminActivity.getProgressController(activity).dismissProgress();
        // Only a positive id counts as success; null, zero or a negative id shows the create error
        // and leaves the activity open.
        if (result != null && result.longValue() > 0) {
            MessengerApp app = MessengerApp.getInstance();
            Chat chat = app.getDialogsStore().getOrCreateDialog(0L, result.longValue());
            chat.setTitle(MultichatAdminActivity.getSubjectTextOf(activity));
            // The stored count is one more than the member list, so three selected members give a
            // count of 4.
            chat.setUsersCount(MultichatAdminActivity.getMembers(activity).size() + 1);
            Intent data = new Intent();
            data.putExtra("extraChatId", result);
            // The id goes back under the key extraChatId with RESULT_FIRST_USER, which the caller
            // has to match when it handles the result.
            activity.setResult(Activity.RESULT_FIRST_USER, data);
            activity.finish();
        } else {
            MultichatAdminActivity.getToastHelper(activity).showMessage(R.string.error_multichat_create);
        }
    }

    @Override
    protected Long doInBackground(Void... params) {
        return createChatInBackground(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        onChatCreated(result);
    }

    @Override
    protected void onPreExecute() {
        MultichatAdminActivity.getProgressController(activity).showProgress(R.string.create_multichat_progress);
        // The ids are copied under the activity's lock, the same lock LoadMultichatUsersTask holds
        // while it replaces the members, so the background call works on a snapshot.
        userIds = new ArrayList(MultichatAdminActivity.getMembers(activity).size());
        MultichatAdminActivity.getLock(activity).lock();
        try {
            for (User user: (List<User>) MultichatAdminActivity.getMembers(activity)) {
                userIds.add(user.id);
            }
        } finally {
            MultichatAdminActivity.getLock(activity).unlock();
        }
    }
}
