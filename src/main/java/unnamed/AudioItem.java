package unnamed;

import org.json.JSONObject;

/**
 * A track. Two items are equal when they have the same owner and id, so a reloaded list still
 * finds the playing track.
 */
public class AudioItem {
	public final long id;
	public final long ownerId;
	public String artist;
	public String title;
	/** Seconds. */
	public int duration;
	public String url;

	public AudioItem(long id, long ownerId) {
		this.id = id;
		this.ownerId = ownerId;
	}

	/**
	 * Builds the track from {"aid", "owner_id", "artist", "title", "duration", "url"}.
	 */
	public static AudioItem parse(JSONObject json) {
		AudioItem item = new AudioItem(json.optLong("aid"), json.optLong("owner_id"));
		item.artist = json.optString("artist");
		item.title = json.optString("title");
		item.duration = json.optInt("duration");
		item.url = json.optString("url");
		return item;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return id == other.id && ownerId == other.ownerId;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32)) * 31 + (int) (ownerId ^ (ownerId >>> 32));
	}
}
