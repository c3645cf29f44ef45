/*
 * Loads the whole dialog list in two phases and pushes each batch to the dialogs store and to the
 * database. A first request for 12 dialogs repeats until it succeeds. Pages of 100 then follow
 * from offset 12 until a page is empty or shorter than 100, with a one-second pause between pages.
 * After a failure the worker waits while the app reports no connection; if it is connected, it
 * retries at once. Interrupting the thread ends either loop.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches entire dialogs list.
 */
public class DialogsFetcher extends BackgroundWorker {
	private boolean stopped = false;

	public DialogsFetcher() {
		super("VKDialogsFetcher", 900000L);
	}

	@Override
	protected void doWork() {
		boolean retry;
		// Starts after the first 12 dialogs, which the first phase fetches.
		int offset = 12;
		final MessengerApp app = MessengerApp.getInstance();

		// Fetch the first 12 dialogs
		fetchInitialDialogs: while (!Thread.currentThread().isInterrupted()) {
			try {
				final ArrayList dialogs = app.getApi().getDialogs(0L,
						12, null);
				MessengerApp.getInstance().getDialogsStore().enqueue(
						new DialogUpdate(DialogUpdateType.PUT_DIALOGS, dialogs));
				MessengerApp.getInstance().getDatabase().saveMessages(dialogs);
				break fetchInitialDialogs;
			} catch (final Throwable t) {
				Log.e("VKDialogsFetcher",
						"Error occurred while fetching dialogs!", t);
				while (!MessengerApp.getInstance().isConnected()) {
					waitRetryDelay();
				}
			}
		}

		// Then fetch the remaining dialogs in pages
		fetchDialogs: while (!Thread.currentThread().isInterrupted()) {
			retry = false;

			try {
				final List dialogs = app.getApi().getDialogs(offset,
						100, null);
				final int size = dialogs.size();

				if (size == 0) {
					break fetchDialogs;
				} else {
					MessengerApp.getInstance().getDialogsStore().enqueue(
							new DialogUpdate(DialogUpdateType.PUT_DIALOGS, dialogs));
					offset += size;
					MessengerApp.getInstance().getDatabase().saveMessages(dialogs);

					// A short page is the last one, so no empty request follows. Example: 250
					// remaining dialogs give pages of 100, 100 and 50, ending at offset 262.
					if (size < 100) {
						break fetchDialogs;
					}
				}
			} catch (final Throwable t) {
				Log.e("VKDialogsFetcher",
						"Error occurred while fetching dialogs!", t);
				retry = true;
			}

			if (retry) {
				while (!MessengerApp.getInstance().isConnected()) {
					waitRetryDelay();
				}
			} else {
				sleep(1000L);
			}
		}
	}
}
