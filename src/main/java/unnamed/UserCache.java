/*
 * Shared cache of users keyed by id in a synchronized map. getOrFetch returns the cached user or
 * null, and on a miss with a listener it starts a UserFetchThread. That thread stores the fetched
 * user and reports it to the listener on its own thread, not on the caller's.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserCache {
	private final String tag = "VKUserCache";
	private final Map users;

	public UserCache() {
		this.users = Collections.synchronizedMap(new HashMap(500));
	}
	
	public User get(long userId) {
		return (User) this.users.get(userId);
	}

	public User put(User user) {
		return (User) this.users.put(user.id, user);
	}

	/** Caches the user unless one with its id is cached already; returns the cached one. */
	public User putIfAbsent(User user) {
		User cached = (User) this.users.putIfAbsent(user.id, user);
		return cached != null ? cached : user;
	}

	public void clear() {
		this.users.clear();
	}

	public void remove(long userId) {
		this.users.remove(userId);
	}

	/**
	 * Each call that misses with a listener starts its own fetch thread.
	 */
	public User getOrFetch(long userId, UserFetchListener fetchListener) {
		User user = this.get(userId);
		if (user == null && fetchListener != null)
			new UserFetchThread(this, userId, fetchListener).start();
		return user;
	}
}
