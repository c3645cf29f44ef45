/*
 * Caches user and chat avatars in memory and as files, and loads missing ones in the background.
 * The request methods return a cached bitmap or the placeholder at once. If the job is not already
 * pending, they put an AvatarRequest on a bounded queue and mark its id as pending. run() takes
 * requests one at a time and hands each to its own AvatarLoadThread, which calls loadAvatar or
 * composeChatAvatar to fill the memory caches and then calls the callback. Single-user avatars are
 * read from three size files younger than three days; otherwise they are downloaded, rounded and
 * written back asynchronously.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Loads avatars from VK servers.
 */
public class AvatarCache extends Thread {

	/**
	 * Holds at most 20 requests. Its monitor also guards pendingUsers and pendingChats.
	 */
	private final BlockingQueue loadQueue;
	/**
	 * Maps user id to ContactPhotos. The synchronized blocks lock the map object itself, which is
	 * also the wrapper's internal lock.
	 */
	private final Map memoryCache;
	private File cacheDir;
	/**
	 * Ids that are already queued, so repeated requests for one avatar add only one job.
	 */
	private final Set pendingUsers;
	private final Set pendingChats;
	private ContactPhotos placeholder;
	private final UserCache userCache;
	/**
	 * Maps chat id to the composed chat bitmap.
	 */
	private final Map chatCache;

	public AvatarCache(final File cacheDir,
			final ContactPhotos placeholder, final UserCache userCache) {
		super("VKAvatarCache");
		setPriority(MIN_PRIORITY);
		this.userCache = userCache;
		this.cacheDir = cacheDir;

		memoryCache = Collections.synchronizedMap(new HashMap(500));
		chatCache = Collections.synchronizedMap(new HashMap());
		loadQueue = new ArrayBlockingQueue(20);
		pendingUsers = new HashSet(20);
		pendingChats = new HashSet(20);
		this.placeholder = placeholder;
	}

	/**
	 * Returns the three sizes only when every file is present and fresh. One missing size gives
	 * null, and the caller then reloads all three from the network.
	 */
	private ContactPhotos loadAvatarFiles(final User user) {
		final Bitmap small = readCachedBitmap(user, AvatarSize.A34);

		if (small != null) {
			final Bitmap medium = readCachedBitmap(user, AvatarSize.A40);

			if (medium != null) {
				final Bitmap large = readCachedBitmap(user, AvatarSize.A54);

				if (large != null) {
					return new ContactPhotos(small, medium, large);
				}
			}
		}

		return null;
	}

	private void saveAvatarsAsync(final ContactPhotos avatars,
			final User user) {
		new SaveAvatarThread(this, "SaveAvatar2File", avatars, user).start();
	}

	void loadAvatar(final AvatarRequest request) {
		Log.d("VKAvatarCache",
				"Loading avatar for " + request.firstUser().name);
		ContactPhotos loaded = loadAvatarFiles(request.firstUser());

		if (loaded == null) {
			final Bitmap decoded = ImageUtil
					.loadBitmapFromUrl(request.firstUser().photoUrl);
			// One download is cut into three rounded thumbnails whose sides match the
			// placeholder's three widths, so real avatars and placeholders share their sizes.
			loaded = new ContactPhotos(ImageUtil.makeRoundedThumbnail(decoded,
					placeholder.smallPhoto.getWidth()), ImageUtil
					.makeRoundedThumbnail(decoded, placeholder.photo.getWidth()),
					ImageUtil.makeRoundedThumbnail(decoded, placeholder.mediumPhoto
							.getWidth()));

			// Only requests made with notify set are written to the file cache.
			if (request.notify) {
				saveAvatarsAsync(loaded, request.firstUser());
			}
		}

		synchronized (memoryCache) {
			memoryCache.put(request.firstUser().id, loaded);
		}
	}

	/**
	 * Gives the side of each tile in a chat collage: one or two images use the full height, three
	 * use one full and two smaller tiles, and four or more use four small ones. Example with a
	 * 54-pixel placeholder: maxSize is 54 / 13 = 4 and margin is 27 - 2 = 25, so three images get
	 * 54, 25 and 25.
	 */
	private int[] computeSizes(final int imageCount, final int maxSize) {
		final int height = placeholder.mediumPhoto.getHeight();
		final int margin = height / 2 - maxSize / 2;
		final int[] sizes;

		switch (imageCount) {
			case 1 :
				sizes = new int[]{height};
				break;
			case 2 :
				sizes = new int[]{height, height};
				break;
			case 3 :
				sizes = new int[]{height, margin, margin};
				break;
			default :
				sizes = new int[]{margin, margin, margin, margin};
		}

		return sizes;
	}

	/**
	 * Creates the directory if it is absent. The file name is the user id plus the size suffix,
	 * for example 42_34 for user 42.
	 */
	private File getCacheFile(final User user, final AvatarSize size) {
		cacheDir.mkdirs();
		return new File(cacheDir, String.valueOf(user.id) + size.getSuffix());
	}

	final void composeChatAvatar(final AvatarRequest request) {
		Bitmap avatar = null;

		// A one-person chat reuses that user's mediumPhoto from the memory cache instead of
		// building a collage.
		if (request.users.length == 1) {
			synchronized (memoryCache) {
				final ContactPhotos cached = (ContactPhotos) memoryCache
						.get(request.firstUser().id);

				if (cached != null) {
					synchronized (chatCache) {
						chatCache.put(request.chatId, cached.mediumPhoto);
					}
					return;
				}
			}
		}

		final List bitmaps = new ArrayList(request.users.length);

		// Every participant photo is downloaded here and cropped to a square of its shorter side.
		for (final User user : request.users) {
			final Bitmap original = ImageUtil.loadBitmapFromUrl(user.photoUrl);
			final int squareSize = Math.min(original.getWidth(), original
					.getHeight());
			bitmaps.add(ImageUtil.cropToSquare(original, squareSize));
		}

		final int maxSize = placeholder.mediumPhoto.getWidth() / 13;
		final int[] sizes = computeSizes(bitmaps.size(), maxSize);

		for (int i = 0; i < bitmaps.size(); i++) {
			bitmaps.set(i, ImageUtil.scaleBitmap((Bitmap) bitmaps.get(i),
					sizes[i]));
		}

		avatar = ImageUtil.createCollage(bitmaps, maxSize);

		synchronized (chatCache) {
			chatCache.put(request.chatId, avatar);
		}
	}

	/**
	 * Asynchronously requests avatar for the specified chat. If the avatar is
	 * not cached in memory, the placeholder is returned, and the
	 * {@link AvatarCallback#onAvatarReady(long)} method is invoked once the
	 * avatar is loaded. The specified callback can be <code>null</code>.
	 * 
	 * @param chatId
	 *            the chat ID.
	 * @param callback
	 *            the callback executed as soon as bitmap is loaded and stored in
	 *            the memory cache.
	 * @param users
	 *            list of users participated in the chat.
	 * @return avatar bitmap.
	 */
	public Bitmap requestChatAvatar(final long chatId,
			final AvatarCallback callback, final List users) {
		// The chat cache lock is held for the whole request, so two callers cannot both find the
		// avatar missing and both queue it.
		synchronized (chatCache) {
			Bitmap bitmap = (Bitmap) chatCache.get(chatId);

			if (bitmap != null) {
				return bitmap;
			}

			synchronized (loadQueue) {
				// Keeping at least one slot free means add() below never fails on a full queue,
				// because every producer holds this same lock.
				if (loadQueue.remainingCapacity() > 1
						&& !pendingChats.contains(chatId)) {
					final List chatUsers = new ArrayList();
					final NoopUserListener listener = new NoopUserListener(this);

					// At most three other participants are taken, and only those the user cache
					// already has. Unknown ones are fetched with a listener that does nothing, so
					// a later call picks them up.
					for (final Iterator i = users.iterator(); i.hasNext();) {
						final long userId = ((Long) i.next()).longValue();
						final User user = userCache.getOrFetch(userId, listener);

						if (user != null) {
							chatUsers.add(user);

							if (chatUsers.size() >= 3) {
								break;
							}
						}
					}

					if (MessengerApp.getInstance().getCurrentUser() != null) {
						chatUsers.add(MessengerApp.getInstance()
								.getCurrentUser());
					}

					final int size = chatUsers.size();

					// Queued only when every listed participant was resolved plus the current
					// user, or when four users were gathered. Example: two user ids, both cached,
					// plus a current user give size 3, which equals 2 + 1, so the request is
					// queued; if one is still being fetched, size is 2 and only the placeholder is
					// returned.
					if (size == users.size() + 1 || size == 4) {
						final User[] participants = new User[size];
						chatUsers.toArray(participants);
						loadQueue.add(new AvatarRequest(callback, false,
								chatId, participants));
						pendingChats.add(chatId);
					}
				}
			}

			return placeholder.mediumPhoto;
		}
	}

	public Bitmap readCachedBitmap(final User user, final AvatarSize size) {
		Bitmap bitmap = null;
		final File cacheFile = getCacheFile(user, size);

		if (cacheFile.exists()) {
			Log.d("VKAvatarCache", "Avatar found in the file cache for "
					+ user.name);
			final long age = System.currentTimeMillis()
					- cacheFile.lastModified();

			// 259200000 ms is three days; older files are deleted and treated as absent.
			if (age > 259200000L) {
				Log.d("VKAvatarCache", "Avatar file cache expired for "
						+ user.name);
				cacheFile.delete();
			} else {
				try {
					bitmap = BitmapFactory.decodeFile(cacheFile
							.getAbsolutePath());
				} catch (final Throwable t) {
					Log.e("VKAvatarCache",
							"Failed to load bitmap from file!", t);
					// A file that cannot be decoded is deleted, so it is not read again.
					cacheFile.delete();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Asynchronously requests avatar for the specified user. If the avatar is
	 * not cached in memory, the placeholder is returned, the avatar is queued
	 * for load and saved as a file in the cache directory, and the
	 * {@link AvatarCallback#onAvatarReady(long)} method is invoked once it is
	 * loaded. The specified callback can be <code>null</code>.
	 * 
	 * @param userId
	 *            the user ID.
	 * @param callback
	 *            the callback executed as soon as bitmap is loaded and stored in
	 *            the memory cache.
	 * @return avatar photos.
	 */
	public ContactPhotos getAvatar(final long userId,
	        final AvatarCallback callback) {
		return requestAvatar(userId, callback, true);
	}

	public ContactPhotos requestAvatar(final long userId,
			final AvatarCallback callback, final boolean notify) {
		// Negative ids get no avatar, not even the placeholder.
		if (userId < 0) {
			return null;
		} else {
			ContactPhotos loaded;

			synchronized (memoryCache) {
				loaded = (ContactPhotos) memoryCache.get(userId);
			}

			if (loaded == null) {
				synchronized (loadQueue) {
					// The same one-free-slot rule as for chats applies. A user the cache does not
					// yet have is fetched, and UserLoadListener calls this method again once the
					// user arrives.
					if (loadQueue.remainingCapacity() > 1
							&& !pendingUsers.contains(userId)) {
						final User user = userCache.getOrFetch(userId,
								new UserLoadListener(this, callback, notify));

						if (user != null) {
							loadQueue
									.add(new AvatarRequest(callback, notify,
											null, user));
							pendingUsers.add(userId);
						}
					}
				}

				return placeholder;
			} else {
				return loaded;
			}
		}
	}

	/**
	 * Clears bitmap and disk caches.
	 */
	public void clearCache() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}

		synchronized (chatCache) {
			chatCache.clear();
		}

		// The pending ids are guarded by the loadQueue monitor, as in the request methods and run().
		synchronized (loadQueue) {
			loadQueue.clear();
			pendingUsers.clear();
			pendingChats.clear();
		}

		// list() gives null when the directory does not exist, and the check covers that case.
		final String[] cachedFiles = cacheDir.list();

		if (cachedFiles != null && cachedFiles.length > 0) {
			for (int i = 0; i < cachedFiles.length; i++) {
				new File(cacheDir, cachedFiles[i]).delete();
			}
		}
	}

	public void saveBitmap(final Bitmap bitmap, final User user,
			final AvatarSize size) {
		// Empty bitmaps are skipped, so no file is written for them.
		if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
			return;
		}

		final File cacheFile = getCacheFile(user, size);
		OutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(cacheFile),
					5120);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (final Throwable t) {
			Log.e("VKAvatarCache", "Could not save bitmap to file cache!", t);
		} finally {
			// The stream is closed even when compress or flush fails; a failed write is only
			// logged.
			CursorUtils.closeQuietly(out);
		}
	}

	public boolean isPlaceholder(final ContactPhotos photos) {
		return placeholder.equals(photos);
	}

	public ContactPhotos getPlaceholder() {
		return placeholder;
	}

	/**
	 * The side of the largest avatar, in pixels: the width of the largest placeholder.
	 */
	public int getAvatarSize() {
		return placeholder.mediumPhoto.getWidth();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			while (true) {
				// take() blocks until a request is available.
				final AvatarRequest request = (AvatarRequest) loadQueue.take();

				if (request == null) {
					break;
				} else {
					try {
						// The pause spaces out the start of load threads; the loads themselves run
						// concurrently, each in its own thread.
						Thread.yield();
						Thread.sleep(150);
						new AvatarLoadThread(this, "LoadAvatarThread", request).start();
					} catch (final InterruptedException ex) {
						// Keeps the interruption, so the next take() throws and the loop ends.
						Thread.currentThread().interrupt();
					} catch (final Throwable t) {
						Log.e("VKAvatarCache",
								"Failed to load avatar for user:  "
										+ request.firstUser());
					} finally {
						try {
							// The pending mark is cleared right after the thread is started, so a
							// later request for the same id can be queued again whatever that
							// thread's outcome.
							synchronized (loadQueue) {
								if (request.chatId != null) {
									pendingChats.remove(request.chatId);
								} else {
									pendingUsers.remove(request.firstUser().id);
								}
							}
						} catch (final Throwable t) {
							Log.e("VKAvatarCache",
									"Failed to remove user from the queue!", t);
						}
					}
				}
			}
		} catch (final InterruptedException ex) {
			// An interrupt while waiting in take() ends the loader thread.
			Log.i("VKAvatarCache", "Avatar loader thread has been interrupted!");
		}
	}
}
