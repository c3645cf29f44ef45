package unnamed;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * A geo point attachment. The coordinates are kept as the strings they came in.
 */
public class GeoAttachment {
	public String latitude;
	public String longitude;
	/** The map image, loaded by the attachment loader. */
	public Bitmap bitmap;
	/** The named place at the point, or null. */
	public Place place;

	public static class Place {
		public String name;
	}

	/**
	 * Builds the point from {"coordinates": "lat lon", "place": {"title": ...}}.
	 */
	public static GeoAttachment parse(JSONObject json) {
		GeoAttachment geo = new GeoAttachment();
		String[] coordinates = json.optString("coordinates").trim().split("\\s+");
		geo.latitude = coordinates[0];
		geo.longitude = coordinates.length > 1 ? coordinates[1] : null;
		JSONObject place = json.optJSONObject("place");
		if (place != null) {
			geo.place = new Place();
			geo.place.name = place.optString("title", null);
		}
		return geo;
	}
}
