/*
 * Fetches, on a background thread, one page of up to 30 friends matching a query at a given
 * offset. It hands them on the UI thread to the adapter's current search. The listener, if any, is
 * told after a page is added and again on completion or cancellation.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

class SearchFriendsTask extends AsyncTask<Void, List<User>, Void> {

	private final String query;
	private long offset;
	private final String tag = "SearchFriendsTask";
	private SearchCompleteListener listener;
	final SearchFriendsAdapter adapter;

	SearchFriendsTask(SearchFriendsAdapter adapter, String query, long offset, SearchCompleteListener listener){
		this.adapter = adapter;
		this.query = query;
		this.offset = offset;
		this.listener = listener;
	}

	private void finish(){
		if (this.listener != null)
			this.listener.onSearchFinished();
	}


	@Override
	protected Void doInBackground(Void... voids) {
		try {
			VKApiWrapper api = MessengerApp.getInstance().getApi();
			// Errors thrown here are logged, and the task then finishes with no rows added.
			List<User> results = api.searchFriends(this.query, 30L, this.offset);
			if (results != null && results.size() > 0)
				publishProgress(results);
		} catch(Throwable th){
			Log.e(tag, "Error occurred while running friends' search!", th);
		}
		return null;
	}

	@Override
	public void onCancelled() {
		finish();
	}

	@Override
	public void onPostExecute(Void ignore) {
		finish();
	}

	@Override
	public void onProgressUpdate(List<User>... progress) {
		List<User> results = progress[0];
		adapter.searchLock.lock();
		try {
			// Rows go to whichever search the adapter holds now; with none set, they are dropped.
			if (adapter.search != null)
				adapter.search.addResults( results );
		}finally {
			adapter.searchLock.unlock();
		}
		// When a page was added, the listener hears onSearchFinished here and again from
		// onPostExecute.
		finish();
	}
}
