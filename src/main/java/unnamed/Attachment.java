package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One attachment of a message: a photo, a geo point or a list of forwarded messages. Only one of
 * the three is set.
 */
public class Attachment {
	public PhotoAttachment photo;
	public GeoAttachment geo;
	/** Forwarded messages as Pair(message id, user id) on the outgoing side. */
	public List forwarded;
	/** Thumbnail shown in the attach panel. */
	public Bitmap thumbnail;
}
