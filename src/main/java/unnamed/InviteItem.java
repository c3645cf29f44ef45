package unnamed;

import android.graphics.Bitmap;

/**
 * A row of the invites, suggestions and people-search list. HEADER rows use id -1.
 */
public class InviteItem {
	public final long id;
	public final String name;
	public final boolean online;
	/** 1 female, 2 male, 0 unknown. */
	public final int sex;
	public final ListItemType type;
	/** The avatar once loaded. */
	public Bitmap photo;

	public InviteItem(long id, String name, boolean online, int sex, ListItemType type) {
		this.id = id;
		this.name = name;
		this.online = online;
		this.sex = sex;
		this.type = type;
	}
}
