package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.dormeto.vkmessenger.R;

import org.json.JSONObject;

/**
 * A photo attachment, plus the static "N attachments" text. init must run before format.
 */
public class PhotoAttachment {
	private static String one;
	private static String two;
	private static String many;

	public long ownerId;
	public long id;
	/** Local file of a photo being sent. */
	public String path;
	/** The full-size photo. */
	public String url;
	/** The small photo the thumbnail is made from. */
	public String thumbUrl;
	/** The thumbnail, loaded by the attachment loader. */
	public Bitmap bitmap;

	public static void init(Resources res) {
		one = res.getString(R.string.attachments1);
		two = res.getString(R.string.attachments2);
		many = res.getString(R.string.attachments5);
	}

	public static String format(int count) {
		return PluralUtil.pluralize(count, one, two, many);
	}

	/**
	 * Builds the photo from {"pid", "owner_id", "src", "src_big"}.
	 */
	public static PhotoAttachment parse(JSONObject json) {
		PhotoAttachment photo = new PhotoAttachment();
		photo.id = json.optLong("pid");
		photo.ownerId = json.optLong("owner_id");
		photo.thumbUrl = json.optString("src", null);
		photo.url = json.optString("src_big", photo.thumbUrl);
		return photo;
	}

	/**
	 * The attachment id the API takes when sending, e.g. "photo5_17".
	 */
	@Override
	public String toString() {
		return "photo" + ownerId + "_" + id;
	}
}
