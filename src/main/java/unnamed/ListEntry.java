/*
 * Base for named list rows with an id and a cached first character of the name. Subclasses supply
 * the avatar URL, online state and prefix matching.
 */
package unnamed;

import android.graphics.Bitmap;

public abstract class ListEntry {
	public Bitmap avatar;

	private final Long id;
	private final String name;
	private Character initial;

	/**
	 * The name must be non-empty, because its first character becomes the initial.
	 */
	ListEntry(long id, String name) {
		super();
		this.id = id;
		this.name = name;
		this.initial = name.charAt(0);
	}

	abstract boolean matches(String prefix);

	public abstract String getAvatarUrl();

	public abstract boolean isOnline();

	public Long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Character getInitial() {
		return this.initial;
	}
}
