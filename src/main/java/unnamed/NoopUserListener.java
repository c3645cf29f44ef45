/*
 * User listener that ignores loaded users; chat avatar requests use only users that are already
 * cached.
 */
package unnamed;

class NoopUserListener implements UserFetchListener {
	final AvatarCache cache;

	NoopUserListener(final AvatarCache cache) {
		this.cache = cache;
	}

	@Override
	public void onUserLoaded(final User user) {
		// Do nothing
	}
}
