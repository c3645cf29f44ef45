/*
 * Callback that UserFetchThread calls on its own thread with the loaded user.
 */
package unnamed;

public interface UserFetchListener {
	public abstract void onUserLoaded(User user);
}
