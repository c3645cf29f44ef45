package unnamed;

/**
 * Receives the attach panel's and attach menu's choices.
 */
public interface AttachListener {
	void onCameraSelected();

	void onGallerySelected();

	void onLocationSelected();

	/** An attachment was removed from the panel. */
	void onAttachCancelled();
}
