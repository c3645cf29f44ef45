/*
 * Called by SearchFriendsTask on the UI thread when its page ends.
 */
package unnamed;

public interface SearchCompleteListener {
	public void onSearchFinished();
}
