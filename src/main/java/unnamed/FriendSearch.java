/*
 * Holds one friend search: its query, the rows found so far and the background task fetching the
 * current page. startSearch fetches from offset 0, and loadMore fetches later pages of 30. Rows
 * arrive through addResults, which SearchFriendsTask calls on the UI thread. The lock guards the
 * task and the offset, while the result list is guarded by synchronizing on the list itself.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class FriendSearch {
	final SearchFriendsAdapter adapter;
	private Lock lock;
	private List<InviteItem> results;
	private SearchFriendsTask task;
	private String query;
	private long offset;

	FriendSearch(SearchFriendsAdapter adapter, String query){
		this.adapter = adapter;
		this.lock = new ReentrantLock(true);
		this.query = query;
		this.offset = 0;
		// Initial room for three pages of 30 rows.
		this.results = new ArrayList<InviteItem>( 90 );
	}

	public String getQuery(){
		return this.query;
	}

	public InviteItem getResult(int position){
		synchronized (results){
			return results.get( position );
		}
	}

	public void addResults(List<User> users){
		synchronized (results){
			for(User user : users) {
				results.add( InvitesModel.toListItem( user, ListItemType.SEARCH_RESULT ) ) ;
				// Each found user is also put in the adapter's shared user cache.
				adapter.friends.put( user );
			}
		}
		// The adapter is refreshed once per page of users, not once per user.
		this.adapter.notifyDataSetChanged();
	}

	public void startSearch(SearchCompleteListener listener){
		lock.lock();
		try {
			// A fresh search restarts paging, and the listener hears when the first page's task
			// ends.
			this.offset = 0;

			this.task = new SearchFriendsTask( this.adapter, this.query, this.offset, listener );
			this.task.execute();
		}finally {
			lock.unlock();
		}
	}

	public void cancel(){
		lock.lock();
		try {
			if (this.task != null) {
				// cancel(true) may interrupt the fetch; the task's onCancelled still calls its
				// listener.
				task.cancel( true );
				task = null;
			}
		}finally {
			lock.unlock();
		}

		// The found users stay cached: requests, dialogs and chats look the same users up there.
		synchronized (results){
			results.clear();
		}
	}

	public void loadMore(){
		lock.lock();
		try {
			// Scrolling asks again and again near the end; while a page loads, it is let finish.
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
				return;

			// Pages step by 30: calls that reach offsets 30 through 270 start a fetch, and the
			// call reaching 300 returns. Offset keeps growing on every later call, so those return
			// too.
			offset += 30;
			if (offset >= 300)
				return;

			if (task != null)
				task.cancel(true);

			// Later pages pass no listener, so no one is told when they finish.
			task = new SearchFriendsTask( adapter , query, offset, null );
			task.execute();
		}finally {
			lock.unlock();
		}
	}

	public int getResultCount(){
		synchronized (results){
			return results.size();
		}
	}

}
