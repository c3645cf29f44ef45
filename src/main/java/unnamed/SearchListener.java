package unnamed;

/**
 * Follows a music search.
 */
public interface SearchListener {
	void onSearchStart();

	void onSearchEnd();

	void onSearchCancel();
}
