package unnamed;

/**
 * ListEntry backed by a User. Avatar URL, online state and matching all come from that User.
 */
public class UserListEntry extends ListEntry {
	private User user;

	UserListEntry(User user) {
		super(user.id, user.name);
		this.user = user;
	}

	@Override
	public String getAvatarUrl() {
		return this.user.avatarUrl;
	}

	@Override
	boolean matches(String prefix) {
		return this.user.matches(prefix);
	}

	@Override
	public boolean isOnline() {
		return this.user.online;
	}
	
	public User getUser() {
		return user;
	}
}
