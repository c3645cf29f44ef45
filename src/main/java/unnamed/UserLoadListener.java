/*
 * Completes a deferred user avatar request. Once the user cache delivers the missing user,
 * requestAvatar runs again with the same callback and notify flag and can now queue the load.
 */
package unnamed;

class UserLoadListener implements UserFetchListener {
	final AvatarCache cache;
	final AvatarCallback callback;
	final boolean notify;

	UserLoadListener(final AvatarCache cache, final AvatarCallback callback,
			final boolean notify) {
		this.cache = cache;
		this.callback = callback;
		this.notify = notify;
	}

	@Override
	public void onUserLoaded(final User user) {
		cache.requestAvatar(user.id, callback, notify);
	}
}
