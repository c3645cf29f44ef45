/*
 * Runs one avatar request off the loader thread: a chat id selects the collage path, otherwise the
 * single-user load runs, and then the callback gets the chat or user id. Callbacks that are Views
 * are called through post(), so they run on the UI thread. Any failure is only logged and no
 * callback is made.
 */
package unnamed;

import android.util.Log;
import android.view.View;

class AvatarLoadThread extends Thread {
	final AvatarCache cache;
	final AvatarRequest request;

	AvatarLoadThread(final AvatarCache cache, final String name,
			final AvatarRequest request) {
		super(name);
		this.cache = cache;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			if (request.chatId != null) {
				cache.composeChatAvatar(request);
			} else {
				cache.loadAvatar(request);
			}

			if (request.callback != null) {
				final long id = request.chatId == null ? request.firstUser().id
						: request.chatId.longValue();

				if (request.callback instanceof View) {
					((View) request.callback).post(new AvatarPostRunnable(this,
							request.callback, id));
				} else {
					request.callback.onAvatarReady(id);
				}
			}
		} catch (final Throwable t) {
			Log.e("VKAvatarCache", "Failed to load avatar!", t);
		}
	}
}
