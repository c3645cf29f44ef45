package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads the thumbnails of chat attachments (photos and map images) on one background thread, keeps
 * the recent ones in memory and all of them as files in the cache directory. The bitmap is set on
 * the attachment and the listener is told; a View listener gets the call posted to its thread. A
 * failed load tells nobody, so the next bind asks again.
 */
public class AttachmentLoader {
	private static final String TAG = "AttachmentLoader";
	private static final int MEMORY_SIZE = 30;
	private static final int MAP_ZOOM = 15;

	/** Thumbnail size in pixels, set from the screen at start. */
	public static int thumbWidth;
	public static int thumbHeight;

	private final Map<String, Bitmap> memoryCache;
	/** Attachments queued or loading, so a rebind does not queue them again. */
	private final Set<Attachment> pending;
	private final ExecutorService worker;
	/** Used on the worker thread only. */
	private final HttpFetcher fetcher;

	public AttachmentLoader() {
		// Access order, so the least recently shown thumbnail is dropped first.
		this.memoryCache = new LinkedHashMap<String, Bitmap>(MEMORY_SIZE, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > MEMORY_SIZE;
			}
		};
		this.pending = Collections.synchronizedSet(new HashSet<Attachment>());
		this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "VKAttachmentLoader");
				thread.setDaemon(true);
				return thread;
			}
		});
		this.fetcher = HttpFetcher.create(TAG);
	}

	public void load(final Attachment attachment, final AttachmentListener listener) {
		final String url = getUrl(attachment);
		if (url == null || !pending.add(attachment)) {
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = loadBitmap(attachment, url);
					if (bitmap != null) {
						if (attachment.photo != null) {
							attachment.photo.bitmap = bitmap;
						} else {
							attachment.geo.bitmap = bitmap;
						}
						notifyLoaded(attachment, listener);
					}
				} catch (Throwable e) {
					Log.e(TAG, "Failed to load attachment!", e);
				} finally {
					pending.remove(attachment);
				}
			}
		});
	}

	/**
	 * Empties the memory cache and deletes the files.
	 */
	public void clear() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
		File[] files = getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private void notifyLoaded(final Attachment attachment, final AttachmentListener listener) {
		if (listener == null) {
			return;
		}
		if (listener instanceof View) {
			((View) listener).post(new Runnable() {
				@Override
				public void run() {
					listener.onLoaded(attachment);
				}
			});
		} else {
			listener.onLoaded(attachment);
		}
	}

	/**
	 * A photo's small image, or the map image around a geo point from the map service at the API
	 * address.
	 */
	private String getUrl(Attachment attachment) {
		if (attachment.photo != null) {
			return attachment.photo.thumbUrl != null ? attachment.photo.thumbUrl : attachment.photo.url;
		}
		if (attachment.geo != null) {
			String point = attachment.geo.latitude + "," + attachment.geo.longitude;
			return MessengerApp.getInstance().getPrefs().getApiUrl() + "/staticmap?center=" + point
					+ "&markers=" + point + "&zoom=" + MAP_ZOOM + "&size=" + thumbWidth + "x" + thumbHeight;
		}
		return null;
	}

	private Bitmap loadBitmap(Attachment attachment, String url) {
		Bitmap bitmap;
		synchronized (memoryCache) {
			bitmap = memoryCache.get(url);
		}
		if (bitmap != null) {
			return bitmap;
		}
		File file = new File(getCacheDir(), fileName(url));
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bitmap == null) {
			byte[] data = fetcher.fetch(url);
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			if (bitmap == null) {
				return null;
			}
			// Photos are shown at the thumbnail width; map images are asked for at their size.
			if (attachment.photo != null && thumbWidth > 0) {
				bitmap = ImageUtil.scaleBitmap(bitmap, thumbWidth, true);
			}
			save(bitmap, file);
		}
		synchronized (memoryCache) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private void save(Bitmap bitmap, File file) {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Throwable e) {
			Log.e(TAG, "Could not save attachment to file cache!", e);
		} finally {
			CursorUtils.closeQuietly(out);
		}
	}

	/**
	 * mkdirs on every call recreates the directory after a clear.
	 */
	private File getCacheDir() {
		File dir = new File(MessengerApp.getInstance().getContext().getCacheDir(), "attachments");
		dir.mkdirs();
		return dir;
	}

	private static String fileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
