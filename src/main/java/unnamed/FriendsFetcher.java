/*
 * Loads the friends list. First come the five top friends, whose avatars are also requested so the
 * cache fills in the background; then all friends follow in pages of 300, sent to the friends
 * model. Each phase retries after a failure, waiting while there is no connection. Only a
 * completed paged fetch reaches the final log; interruption, or a failure while waiting, returns
 * early.
 */
package unnamed;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Fetches friends list.
 */
public class FriendsFetcher extends BackgroundWorker {
	public FriendsFetcher() {
		super("VKFriendsFetcher");
	}

	private void storeTopFriends(final List topFriends) {
		MessengerApp.getInstance().getFriendsModel().enqueueUpdate(
				new FriendsEvent(FriendsEventType.SET_TOP_FRIENDS,
						topFriends));
		final AvatarCache cache = MessengerApp.getInstance().getImageLoader();

		for (final Iterator i = topFriends.iterator(); i.hasNext();) {
			final User user = (User) i.next();
			// A null callback only warms the avatar cache; nothing is told when the loads finish.
			cache.getAvatar(user.id, null);
		}
	}

	@Override
	protected void doWork() {
		boolean retry;
		int offset = 0;
		final MessengerApp app = MessengerApp.getInstance();

		// Fetching top friends
		fetchTopFriends: while (!Thread.currentThread().isInterrupted()) {
			try {
				final List friends = app.getApi().getTopFriends(5);
				storeTopFriends(friends);
				break fetchTopFriends;
			} catch (final Throwable t) {
				Log.e("VKFriendsFetcher",
						"Error occurred while fetching top friends!", t);
				while (!MessengerApp.getInstance().isConnected()) {
					waitRetryDelay();
				}
			}
		}

		// Fetching all friends (in pages)
		fetchFriends: {
			while (!Thread.currentThread().isInterrupted()) {
				retry = false;

				try {
					final List friends = app.getApi().getFriends(offset, 300);
					final int size = friends.size();

					if (size == 0) {
						break fetchFriends;
					} else {
						app.getFriendsModel().enqueueUpdate(
								new FriendsEvent(FriendsEventType.PUT_FRIENDS,
										friends));
						offset += size;

						// A page shorter than 300 is the last. For example, 650 friends give pages
						// of 300, 300 and 50, and the log reports 650.
						if (size < 300) {
							break fetchFriends;
						}
					}
				} catch (final Throwable t) {
					Log.e("VKFriendsFetcher",
							"Error occurred while fetching top friends!", t);
					retry = true;
				}

				try {
					if (retry) {
						while (!MessengerApp.getInstance().isConnected()) {
							waitRetryDelay();
						}
					} else {
						sleep(1000L);
					}
				} catch (final Throwable t) {
					return;
				}
			}
			// Reached only when the loop ends by interruption; break fetchFriends skips this
			// return and goes on to the log.
			return;
		}

		Log.d("VKFriendsFetcher", "Friends' list updated: " + offset);
	}
}
