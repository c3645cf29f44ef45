/*
 * One queued avatar job: a null chatId means a single user's avatar, otherwise a chat collage;
 * firstUser needs a non-empty users array.
 */
package unnamed;

class AvatarRequest {
	Long chatId;
	User[] users;
	AvatarCallback callback;
	boolean notify;

	public AvatarRequest(final AvatarCallback callback, final boolean notify,
			final Long chatId, final User... users) {
		this.chatId = chatId;
		this.users = users;
		this.callback = callback;
		this.notify = notify;
	}

	public User firstUser() {
		return users[0];
	}
}
