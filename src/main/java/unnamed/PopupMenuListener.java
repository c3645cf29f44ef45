package unnamed;

/**
 * Receives the playlist menu's choice.
 */
public interface PopupMenuListener {
	void onMyMusicSelected();

	void onFriendsMusicSelected();
}
