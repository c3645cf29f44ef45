package unnamed;

/**
 * Told when the player view's add/remove button is pressed.
 */
public interface MusicPlayerListener {
	void onAddRemoveRequested();
}
