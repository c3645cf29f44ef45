/*
 * Worker thread that asks the API for one user, stores the first result in the cache through
 * putIfAbsent, and passes the cached instance to the listener. An empty or null result, or any
 * error, which is logged, means the listener is not called. The callback runs on this thread.
 */
package unnamed;

import android.util.Log;

import java.util.List;

class UserFetchThread extends Thread {
	final UserCache cache;
	final long userId;
	final UserFetchListener listener;

	UserFetchThread(UserCache cache, long userId, UserFetchListener listener) {
		super();
		this.cache = cache;
		this.userId = userId;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			List users = MessengerApp.getInstance().getApi().getUsers(new long[] {this.userId});
          
			if (users != null && users.size() > 0) {
				// A user cached meanwhile (a friend put by FriendsModel) stays the one shared object.
				User user = this.cache.putIfAbsent((User) users.get(0));
				this.listener.onUserLoaded(user);
			}
		} catch (Throwable throwable) {
			Log.e("VKUserCache", "Error occurred while fetching user object: " + this.userId, throwable);
		}
	}
}
