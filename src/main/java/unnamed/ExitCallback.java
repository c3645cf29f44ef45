package unnamed;

/**
 * Invoked when exiting app.
 */
public interface ExitCallback {
	/**
	 * Called on the exit thread, not the UI thread.
	 */
	void onExitSuccess();

	void onExitError(Throwable t);
}
