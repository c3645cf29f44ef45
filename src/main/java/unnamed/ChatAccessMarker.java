package unnamed;

/**
 * Marker type of the chat helpers' public constructors; callers pass null.
 */
public final class ChatAccessMarker {
	private ChatAccessMarker() {
	}
}
