package unnamed;

/**
 * Told when the attachment loader has filled an attachment's bitmap. A View listener is called on
 * its own thread.
 */
public interface AttachmentListener {
	void onLoaded(Attachment attachment);
}
