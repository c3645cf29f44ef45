package unnamed;

import android.util.Log;

/**
 * Exits service.
 */
public class ExitThread extends Thread {
	private ExitCallback callback;

	public ExitThread(final ExitCallback callback) {
		super("VKExitThread");
		this.callback = callback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			// The audio player stops first, then the database, avatar cache and attachment cache are
			// wiped. A failure at any step skips the rest and reports onExitError.
			MessengerApp.getInstance().getAudioPlayer().stop();
			MessengerApp.getInstance().getContext().deleteDatabase(
					"vkmessenger.db");
			MessengerApp.getInstance().getImageLoader().clearCache();
			MessengerApp.getInstance().getAttachmentLoader().clear();

			if (callback != null) {
				callback.onExitSuccess();
			}
		} catch (final Throwable t) {
			Log.e("VKExitThread",
					"Error occurred while deleting app database/avatar cache!");

			if (callback != null) {
				callback.onExitError(t);
			}
		}
	}
}
