/*
 * Writes a user's three avatar bitmaps to the file cache under the _34, _40 and _54 suffixes,
 * which loadAvatarFiles reads on a later request.
 */
package unnamed;

class SaveAvatarThread extends Thread {
	final AvatarCache cache;
	final ContactPhotos avatars;
	final User user;

	SaveAvatarThread(final AvatarCache cache, final String name,
			final ContactPhotos avatars, final User user) {
		super(name);
		this.cache = cache;
		this.avatars = avatars;
		this.user = user;
	}

	@Override
	public void run() {
		cache.saveBitmap(avatars.smallPhoto, user, AvatarSize.A34);
		cache.saveBitmap(avatars.photo, user, AvatarSize.A40);
		cache.saveBitmap(avatars.mediumPhoto, user, AvatarSize.A54);
	}
}
