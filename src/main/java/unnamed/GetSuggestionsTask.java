/*
 * Fetches friend suggestions in the background, passing the invites model's suggestions key and
 * 150. A non-empty result is handed to the model as a SET_SUGGESTIONS update. The friends list
 * shows its progress indicator before the load and hides it on completion or cancellation. Any
 * failure is only logged.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.SearchFriendsActivity;

import java.util.List;

public class GetSuggestionsTask extends AsyncTask<Void, Void, Void> {
	final SearchFriendsActivity activity;

	public GetSuggestionsTask(SearchFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadSuggestions(params);
	}

	@Override
	protected void onCancelled() {
		hideProgress(null);
	}

	@Override
	protected void onPostExecute(Void result) {
		hideProgress(result);
	}

	@Override
	protected void onPreExecute() {
		SearchFriendsActivity.getFriendsList(activity).setProgressVisible(true);
	}

	protected Void loadSuggestions(Void... params) {
		try {
			List<User> sugg = MessengerApp.getInstance().getApi()
					.getSuggestions(MessengerApp.getInstance().getInvitesModel().getSuggestionsKey(),

					150);
			// A null or empty result enqueues nothing, so the model keeps whatever suggestions it
			// had.
			if (sugg != null && sugg.size() > 0) {
				MessengerApp.getInstance().getInvitesModel()
						.enqueue(new ModelUpdate(InvitesUpdateType.SET_SUGGESTIONS, sugg));
			}
		} catch (Throwable e) {
			Log.e("GetSuggestionsTask", "Failed to load list of suggestions!",
					e);
		}
		return null;
	}

	protected void hideProgress(Void result) {
		SearchFriendsActivity.getFriendsList(activity).setProgressVisible(false);
	}
}
