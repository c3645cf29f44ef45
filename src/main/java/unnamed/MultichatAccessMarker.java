package unnamed;

/**
 * Marker type of the multichat tasks' constructors; callers pass null.
 */
public final class MultichatAccessMarker {
	private MultichatAccessMarker() {
	}
}
