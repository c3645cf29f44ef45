package unnamed;

import android.graphics.Bitmap;

/**
 * One avatar in its three list sizes. Equality is identity: AvatarCache tells its placeholder
 * apart this way.
 */
public class ContactPhotos {
	/** 34 px. */
	public final Bitmap smallPhoto;
	/** 40 px. */
	public final Bitmap photo;
	/** 54 px. */
	public final Bitmap mediumPhoto;

	public ContactPhotos(Bitmap smallPhoto, Bitmap photo, Bitmap mediumPhoto) {
		this.smallPhoto = smallPhoto;
		this.photo = photo;
		this.mediumPhoto = mediumPhoto;
	}
}
