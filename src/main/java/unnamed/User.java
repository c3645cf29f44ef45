package unnamed;

import org.json.JSONObject;

/**
 * A user as the API and the local cache give it. name must be non-empty; initial is its first
 * character, taken at construction.
 */
public class User {
	public final long id;
	public final String name;
	public final Character initial;
	/** Lower-cased words of the name, for prefix matching. */
	private final String[] words;

	public Boolean online = Boolean.FALSE;
	/** 1 female, 2 male, null when unknown. */
	public Integer sex;
	public String phone;
	/** Small photo; AvatarCache makes the list avatars from it. */
	public String photoUrl;
	/** Large photo, shown on the details screens. */
	public String avatarUrl;
	/** Set for the top friends. */
	public boolean top;

	public User(long id, String name) {
		this.id = id;
		this.name = name;
		this.initial = name.charAt(0);
		this.words = name.toLowerCase().split("\\s+");
	}

	/**
	 * True when a word of the name starts with the prefix. The prefix must already be lower-cased.
	 */
	public boolean matches(String prefix) {
		for (String word : words) {
			if (word.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a user from the API object {"uid", "first_name", "last_name", "sex", "photo",
	 * "photo_big", "online", "phone"}.
	 */
	public static User parse(JSONObject json) {
		String name = (json.optString("first_name") + " " + json.optString("last_name")).trim();
		User user = new User(json.optLong("uid"), name);
		user.online = json.optInt("online") == 1;
		if (json.has("sex")) {
			user.sex = json.optInt("sex");
		}
		user.phone = json.optString("phone", null);
		user.photoUrl = json.optString("photo", null);
		user.avatarUrl = json.optString("photo_big", null);
		return user;
	}
}
