/*
 * File-name suffixes for the three avatar sizes kept in the file cache.
 */
package unnamed;

enum AvatarSize {
	A34("_34"), A40("_40"), A54("_54");

	private String suffix;

	AvatarSize(final String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
