/*
 * Carries a finished avatar id to a View's message queue and calls onAvatarReady there, on the UI
 * thread.
 */
package unnamed;

class AvatarPostRunnable implements Runnable {
	final AvatarLoadThread thread;
	final AvatarCallback callback;
	final long id;

	AvatarPostRunnable(final AvatarLoadThread thread,
			final AvatarCallback callback, final long id) {
		this.thread = thread;
		this.callback = callback;
		this.id = id;
	}

	@Override
	public void run() {
		callback.onAvatarReady(id);
	}
}
