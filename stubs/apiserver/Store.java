// Stand-in for the social network's API back end: all the server-side state (accounts, sessions,
// friends, messages, chats, photos, audio, long-poll queues) in memory, and the API methods on it.
package apiserver;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

	/** An API error reply: {"error":{"error_code","error_msg","captcha_sid","captcha_img"}}. */
	static final class ApiError extends Exception {
		final int code;
		final String captchaSid;

		ApiError(int code, String msg) {
			this(code, msg, null);
		}

		ApiError(int code, String msg, String captchaSid) {
			super(msg);
			this.code = code;
			this.captchaSid = captchaSid;
		}
	}

	static final class Account {
		long id;
		String phone, password, first, last;
		int sex, color;
		boolean online, audioPrivate;
		long lastSeen, lastPing;
		final Set<Long> friends = new LinkedHashSet<Long>();
		final Set<Long> incoming = new LinkedHashSet<Long>();
		final Set<String> phoneBook = new HashSet<String>();
		final Set<String> devices = new HashSet<String>();
		final List<JSONArray> events = new ArrayList<JSONArray>();
		final Deque<Long> sendTimes = new ArrayDeque<Long>();

		String name() {
			return first + " " + last;
		}
	}

	static final class Message {
		long id, from, peer, chatId, date, actionMid;
		String text = "", guid, lat, lon, action;
		List<Long> photos = Collections.emptyList(), fwd = Collections.emptyList();
		final Set<Long> recipients = new LinkedHashSet<Long>();
		final Set<Long> readBy = new HashSet<Long>();
		final Set<Long> deletedFor = new HashSet<Long>();
	}

	static final class Chat {
		long id, admin;
		String title;
		final Set<Long> members = new LinkedHashSet<Long>();
	}

	static final class Track {
		long id, owner;
		String artist, title;
		int duration;
		double hz;
	}

	static final class Photo {
		long id, owner;
		byte[] bytes;
	}

	private static final class Upload {
		long owner;
		String hash;
		byte[] bytes;
	}

	private static final class Pending {
		String sid, code, first, last;
		long sentAt;
	}

	static final long CHAT_PEER_BASE = 2000000000L;
	private static final int LOGIN_FAILURES_BEFORE_CAPTCHA = 3;
	private static final int SENDS_BEFORE_CAPTCHA = 5;
	private static final long SEND_WINDOW_MS = 10000;
	private static final long SIGNUP_RESEND_MS = 10000;
	static final long ONLINE_TIMEOUT_MS = 20 * 60 * 1000;

	private final SecureRandom random = new SecureRandom();
	private final Map<Long, Account> accounts = new TreeMap<Long, Account>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, Long> pollKeys = new HashMap<String, Long>();
	private final Map<String, Integer> loginFailures = new HashMap<String, Integer>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, Integer> calls = new HashMap<String, Integer>();
	private final Map<String, Pending> pending = new HashMap<String, Pending>();
	private final Map<String, Long> uploadTickets = new HashMap<String, Long>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final TreeMap<Long, Message> messages = new TreeMap<Long, Message>();
	private final Map<Long, Chat> chats = new TreeMap<Long, Chat>();
	private final Map<Long, Photo> photos = new HashMap<Long, Photo>();
	private final Map<Long, Track> tracks = new TreeMap<Long, Track>();
	private final Map<String, String> signupCodes = new HashMap<String, String>();
	private long nextUser = 1, nextMessage = 1, nextChat = 1, nextPhoto = 1, nextTrack = 1;

	// ----------------------------------------------------------------------------------- seed

	synchronized void seed(JSONObject seed) throws JSONException {
		long now = System.currentTimeMillis();
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			Account a = new Account();
			a.id = u.getLong("id");
			a.phone = u.getString("phone");
			a.password = u.getString("password");
			a.first = u.getString("first_name");
			a.last = u.getString("last_name");
			a.sex = u.optInt("sex");
			a.color = Integer.parseInt(u.optString("avatar", "#607d8b").substring(1), 16);
			a.audioPrivate = u.optBoolean("audio_private");
			a.lastSeen = now - u.optLong("last_seen_ago", 86400) * 1000;
			// A seeded online user has no client pinging for it, so it stays online.
			a.online = u.optBoolean("online");
			a.lastPing = a.online ? Long.MAX_VALUE / 2 : a.lastSeen;
			accounts.put(a.id, a);
			nextUser = Math.max(nextUser, a.id + 1);
		}
		JSONArray friends = seed.optJSONArray("friends");
		for (int i = 0; friends != null && i < friends.length(); i++) {
			makeFriends(friends.getJSONArray(i).getLong(0), friends.getJSONArray(i).getLong(1));
		}
		JSONArray requests = seed.optJSONArray("requests");
		for (int i = 0; requests != null && i < requests.length(); i++) {
			accounts.get(requests.getJSONArray(i).getLong(1)).incoming.add(requests.getJSONArray(i).getLong(0));
		}
		JSONArray chatList = seed.optJSONArray("chats");
		for (int i = 0; chatList != null && i < chatList.length(); i++) {
			JSONObject c = chatList.getJSONObject(i);
			Chat chat = new Chat();
			chat.id = c.getLong("id");
			chat.title = c.getString("title");
			chat.admin = c.getLong("admin");
			JSONArray members = c.getJSONArray("members");
			for (int j = 0; j < members.length(); j++) {
				chat.members.add(members.getLong(j));
			}
			chats.put(chat.id, chat);
			nextChat = Math.max(nextChat, chat.id + 1);
			Message m = newMessage(chat.admin, 0, chat.id, actionText("chat_create", chat, null, null));
			m.action = "chat_create";
			m.date = now / 1000 - c.optLong("ago", 86400);
			m.readBy.addAll(chat.members);
		}
		JSONArray msgs = seed.optJSONArray("messages");
		// Message ids follow the dates, oldest first.
		List<JSONObject> byAge = new ArrayList<JSONObject>();
		for (int i = 0; msgs != null && i < msgs.length(); i++) {
			byAge.add(msgs.getJSONObject(i));
		}
		Collections.sort(byAge, (a, b) -> Long.compare(b.optLong("ago"), a.optLong("ago")));
		for (JSONObject j : byAge) {
			Message m = newMessage(j.getLong("from"), j.optLong("to"), j.optLong("chat"), j.getString("text"));
			m.date = now / 1000 - j.getLong("ago");
			if (j.optBoolean("read")) {
				m.readBy.addAll(m.recipients);
			}
		}
		JSONArray audio = seed.optJSONArray("audio");
		for (int i = 0; audio != null && i < audio.length(); i++) {
			JSONObject j = audio.getJSONObject(i);
			Track t = new Track();
			t.id = nextTrack++;
			t.owner = j.getLong("owner");
			t.artist = j.getString("artist");
			t.title = j.getString("title");
			t.duration = j.getInt("duration");
			t.hz = 220 * Math.pow(2, (t.id % 24) / 12.0);
			tracks.put(t.id, t);
		}
	}

	// --------------------------------------------------------------------- accessors for tests

	synchronized String signupCode(String phone) {
		return signupCodes.get(digits(phone));
	}

	synchronized String captchaAnswer(String sid) {
		return captchas.get(sid);
	}

	synchronized int calls(String method) {
		Integer n = calls.get(method);
		return n == null ? 0 : n;
	}

	synchronized Set<String> devices(long uid) {
		return new HashSet<String>(accounts.get(uid).devices);
	}

	// ------------------------------------------------------------------------------ dispatch

	/** Runs one API method; the result goes under "response". */
	synchronized Object call(String method, Map<String, String> p, String host) throws ApiError {
		calls.merge(method, 1, Integer::sum);
		if (method.equals("auth.login")) return login(p, host);
		if (method.equals("auth.checkPhone")) return checkPhone(p.get("phone"));
		if (method.equals("auth.signup")) return signup(p);
		if (method.equals("auth.confirm")) return confirm(p);
		Long uid = p.get("access_token") == null ? null : sessions.get(p.get("access_token"));
		if (uid == null) throw new ApiError(5, "User authorization failed: invalid access_token");
		Account me = accounts.get(uid);
		me.lastSeen = System.currentTimeMillis();
		switch (method) {
		case "users.get": return usersGet(me, p, host);
		case "users.search": return usersSearch(me, p, host);
		case "friends.get": return friendsGet(me, p, host);
		case "friends.getTop": return friendsGetTop(me, p, host);
		case "friends.getRequestsCount": return me.incoming.size();
		case "friends.getRequests": return userList(me, me.incoming, host);
		case "friends.getSuggestions": return suggestions(me, p, host);
		case "friends.add": return friendsAdd(me, user(longParam(p, "user_id", 0)));
		case "friends.delete": return friendsDelete(me, user(longParam(p, "user_id", 0)));
		case "contacts.register": for (String phone : csv(p.get("phones"))) validPhone(phone); me.phoneBook.addAll(csv(p.get("phones"))); return 1;
		case "contacts.getUsers": return contactsGetUsers(me, p, host);
		case "messages.getDialogs": return dialogs(me, p, host);
		case "messages.getById": return byId(me, p, host);
		case "messages.getHistory": return history(me, p, host);
		case "messages.send": return send(me, p, host);
		case "messages.delete": return delete(me, p);
		case "messages.deleteDialog": return deleteDialog(me, p);
		case "messages.setActivity": return setActivity(me, p);
		case "messages.markAsRead": return markAsRead(me, p);
		case "messages.markAsNew": return markAsNew(me, p);
		case "messages.search": return search(me, p, host);
		case "longpoll.getState": return longPollState(me, p, host);
		case "account.setOnline": return setOnline(me);
		case "account.setOffline": return setOffline(me);
		case "account.registerDevice": me.devices.add(required(p, "token")); return 1;
		case "account.unregisterDevice": me.devices.remove(required(p, "token")); return 1;
		case "chats.create": return chatCreate(me, p, host);
		case "chats.addUser": return chatAddUser(me, p, host);
		case "chats.removeUser": return chatRemoveUser(me, p, host);
		case "chats.setTitle": return chatSetTitle(me, p, host);
		case "chats.getUsers": return userList(me, memberChat(me, p).members, host);
		case "photos.getUploadServer": return uploadServer(me, host);
		case "photos.save": return photoSave(me, p, host);
		case "audio.get": return audioGet(me, p, host);
		case "audio.search": return audioSearch(p, host);
		case "audio.add": return audioAdd(me, p);
		case "audio.delete": return audioDelete(me, p);
		default: throw new ApiError(3, "Unknown method passed: " + method);
		}
	}

	// -------------------------------------------------------------------------------- auth

	private Object login(Map<String, String> p, String host) throws ApiError {
		String login = digits(p.get("login"));
		int failures = loginFailures.containsKey(login) ? loginFailures.get(login) : 0;
		if (failures >= LOGIN_FAILURES_BEFORE_CAPTCHA) {
			String sid = p.get("captcha_sid");
			String answer = sid == null ? null : captchas.remove(sid);
			if (answer == null || !answer.equals(p.get("captcha_key"))) throw captchaNeeded();
		}
		Account a = byPhone(login);
		if (a == null || !a.password.equals(p.get("password"))) {
			loginFailures.put(login, failures + 1);
			throw new ApiError(4, "Incorrect login or password");
		}
		loginFailures.remove(login);
		String token = randomHex(32);
		sessions.put(token, a.id);
		JSONObject r = new JSONObject();
		put(r, "uid", String.valueOf(a.id));
		put(r, "access_token", token);
		put(r, "secret", randomHex(16));
		return r;
	}

	private ApiError captchaNeeded() {
		String sid = String.valueOf(Math.abs(random.nextLong()));
		String answer = String.valueOf(10000 + random.nextInt(90000));
		captchas.put(sid, answer);
		System.out.println("[apiserver] captcha sid=" + sid + " answer=" + answer);
		return new ApiError(14, "Captcha needed", sid);
	}

	byte[] captchaImage(String sid) {
		String answer = captchaAnswer(sid);
		return answer == null ? null : Media.captcha(answer, sid.hashCode());
	}

	private Object checkPhone(String phone) throws ApiError {
		String d = validPhone(phone);
		if (byPhone(d) != null) throw new ApiError(1004, "This phone is already used by another user");
		return 1;
	}

	private Object signup(Map<String, String> p) throws ApiError {
		String phone = validPhone(p.get("phone"));
		if (byPhone(phone) != null) throw new ApiError(1004, "This phone is already used by another user");
		String first = required(p, "first_name").trim(), last = required(p, "last_name").trim();
		if (first.length() == 0 || last.length() == 0) throw new ApiError(100, "Invalid name");
		long now = System.currentTimeMillis();
		Pending s = pending.get(phone);
		if (s != null && now - s.sentAt < SIGNUP_RESEND_MS) {
			throw new ApiError(1112, "Processing. Try later");
		}
		// The same sid asks to send the same code again; otherwise a new signup starts.
		if (s == null || !s.sid.equals(p.get("sid"))) {
			s = new Pending();
			s.sid = randomHex(16);
			s.code = String.valueOf(100000 + random.nextInt(900000));
			pending.put(phone, s);
		}
		s.first = first;
		s.last = last;
		s.sentAt = now;
		signupCodes.put(phone, s.code);
		System.out.println("[apiserver] signup code for " + p.get("phone") + ": " + s.code);
		return s.sid;
	}

	private Object confirm(Map<String, String> p) throws ApiError {
		String phone = validPhone(p.get("phone"));
		Pending s = pending.get(phone);
		if (s == null) throw new ApiError(100, "No signup for this phone");
		if (!s.code.equals(p.get("code"))) throw new ApiError(1110, "Incorrect code");
		String password = p.get("password");
		if (password == null || password.length() == 0) throw new ApiError(100, "Invalid password");
		pending.remove(phone);
		signupCodes.remove(phone);
		Account a = new Account();
		a.id = nextUser++;
		a.phone = "+" + phone;
		a.password = password;
		a.first = s.first;
		a.last = s.last;
		a.color = (int) (a.id * 0x5a3c1f & 0x7f7f7f);
		a.lastSeen = System.currentTimeMillis();
		accounts.put(a.id, a);
		return a.id;
	}

	// ------------------------------------------------------------------------ users, friends

	private Object usersGet(Account me, Map<String, String> p, String host) throws ApiError {
		JSONArray r = new JSONArray();
		String ids = p.get("user_ids");
		if (ids == null) {
			r.put(userJson(me, me, host));
		} else {
			for (String id : csv(ids)) {
				Account a = accounts.get(parseLong(id));
				if (a != null) r.put(userJson(a, me, host));
			}
		}
		return r;
	}

	private Object usersSearch(Account me, Map<String, String> p, String host) throws ApiError {
		String q = p.containsKey("q") ? p.get("q").toLowerCase() : "";
		List<Account> found = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			if (a != me && a.name().toLowerCase().contains(q)) found.add(a);
		}
		return page(found, p, 20, a -> userJson(a, me, host));
	}

	private Object friendsGet(Account me, Map<String, String> p, String host) throws ApiError {
		List<Account> list = accountsOf(me.friends);
		Collections.sort(list, (a, b) -> a.name().compareToIgnoreCase(b.name()));
		return page(list, p, 5000, a -> userJson(a, me, host));
	}

	/** The friends I exchanged the most one-to-one messages with. */
	private Object friendsGetTop(Account me, Map<String, String> p, String host) throws ApiError {
		final Map<Long, Integer> counts = new HashMap<Long, Integer>();
		for (Message m : messages.values()) {
			if (m.chatId == 0 && visible(m, me)) {
				long other = m.from == me.id ? m.peer : m.from;
				if (me.friends.contains(other)) counts.put(other, (counts.containsKey(other) ? counts.get(other) : 0) + 1);
			}
		}
		List<Account> list = accountsOf(counts.keySet());
		Collections.sort(list, (a, b) -> counts.get(b.id) - counts.get(a.id));
		return page(list, p, 5, a -> userJson(a, me, host));
	}

	/** Non-friends from my phone book or friends of my friends. */
	private Object suggestions(Account me, Map<String, String> p, String host) throws ApiError {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Account a : accounts.values()) {
			for (String phone : me.phoneBook) {
				if (digits(phone).equals(digits(a.phone))) ids.add(a.id);
			}
		}
		for (long f : me.friends) {
			ids.addAll(accounts.get(f).friends);
		}
		ids.remove(me.id);
		ids.removeAll(me.friends);
		ids.removeAll(me.incoming);
		for (Iterator<Long> it = ids.iterator(); it.hasNext();) {
			if (accounts.get(it.next()).incoming.contains(me.id)) it.remove();
		}
		return page(accountsOf(ids), p, 100, a -> userJson(a, me, host));
	}

	private Object friendsAdd(Account me, Account other) throws ApiError {
		if (other == me) throw new ApiError(174, "Cannot add user himself as friend");
		if (me.friends.contains(other.id)) throw new ApiError(15, "Already a friend");
		if (me.incoming.remove(other.id)) {
			makeFriends(me.id, other.id);
			return 2;
		}
		other.incoming.add(me.id);
		return 1;
	}

	private Object friendsDelete(Account me, Account other) throws ApiError {
		if (me.friends.remove(other.id)) {
			other.friends.remove(me.id);
			return 1;
		}
		if (me.incoming.remove(other.id)) return 2;
		if (other.incoming.remove(me.id)) return 1;
		throw new ApiError(15, "Not a friend and no friend request");
	}

	private Object contactsGetUsers(Account me, Map<String, String> p, String host) throws ApiError {
		JSONArray r = new JSONArray();
		for (String phone : csv(p.get("phones"))) {
			Account a = byPhone(digits(phone));
			if (a != null) {
				JSONObject u = userJson(a, me, host);
				// Echoed exactly as sent: the client maps it back to its contact.
				put(u, "phone", phone);
				r.put(u);
			}
		}
		return r;
	}

	private Object setOnline(Account me) {
		long now = System.currentTimeMillis();
		me.lastPing = Math.max(me.lastPing, now);
		if (!me.online) {
			me.online = true;
			pushToFriends(me, 8);
		}
		return 1;
	}

	private Object setOffline(Account me) {
		if (me.online) {
			me.online = false;
			pushToFriends(me, 9);
		}
		return 1;
	}

	/** Takes offline the users whose last setOnline is too old. */
	synchronized void expireOnline() {
		long now = System.currentTimeMillis();
		for (Account a : accounts.values()) {
			if (a.online && a.lastPing + ONLINE_TIMEOUT_MS < now) {
				a.online = false;
				pushToFriends(a, 9);
			}
		}
	}

	private void pushToFriends(Account a, int type) {
		for (long f : a.friends) {
			push(accounts.get(f), new JSONArray().put(type).put(-a.id));
		}
	}

	// ------------------------------------------------------------------------------ messages

	private Object dialogs(Account me, Map<String, String> p, String host) throws ApiError {
		Map<Long, Message> last = new LinkedHashMap<Long, Message>();
		for (Message m : messages.descendingMap().values()) {
			if (visible(m, me) && !last.containsKey(peerKey(m, me))) last.put(peerKey(m, me), m);
		}
		return page(new ArrayList<Message>(last.values()), p, 20, m -> messageJson(m, me, host));
	}

	private Object byId(Account me, Map<String, String> p, String host) throws ApiError {
		JSONArray r = new JSONArray();
		for (String id : csv(p.get("message_ids"))) {
			Message m = messages.get(parseLong(id));
			if (m != null && visible(m, me)) r.put(messageJson(m, me, host));
		}
		return r;
	}

	private Object history(Account me, Map<String, String> p, String host) throws ApiError {
		long uid = longParam(p, "user_id", 0), chatId = longParam(p, "chat_id", 0);
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages.descendingMap().values()) {
			if (visible(m, me) && inDialog(m, me, uid, chatId)) list.add(m);
		}
		return page(list, p, 20, m -> messageJson(m, me, host));
	}

	private Object search(Account me, Map<String, String> p, String host) throws ApiError {
		String q = required(p, "q").toLowerCase();
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages.descendingMap().values()) {
			if (visible(m, me) && m.text.toLowerCase().contains(q)) list.add(m);
		}
		return page(list, p, 20, m -> messageJson(m, me, host));
	}

	private Object send(Account me, Map<String, String> p, String host) throws ApiError {
		long uid = longParam(p, "user_id", 0), chatId = longParam(p, "chat_id", 0);
		String guid = p.get("guid");
		if (guid != null) {
			for (Message m : messages.values()) {
				if (m.from == me.id && guid.equals(m.guid) && inDialog(m, me, uid, chatId)) return m.id;
			}
		}
		if (chatId > 0) {
			memberChat(me, p);
		} else {
			user(uid);
		}
		List<Long> photoIds = new ArrayList<Long>();
		for (String a : csv(p.get("attachment"))) {
			Photo ph = a.startsWith("photo") ? photos.get(parseLong(a.substring(a.indexOf('_') + 1))) : null;
			if (ph == null || !a.equals("photo" + ph.owner + "_" + ph.id)) throw new ApiError(100, "Invalid attachment: " + a);
			photoIds.add(ph.id);
		}
		List<Long> fwd = new ArrayList<Long>();
		for (String id : csv(p.get("forward_messages"))) {
			Message f = messages.get(parseLong(id));
			if (f == null || !visible(f, me)) throw new ApiError(100, "Invalid forwarded message: " + id);
			fwd.add(f.id);
		}
		String text = p.containsKey("message") ? p.get("message") : "";
		if (text.length() == 0 && photoIds.isEmpty() && fwd.isEmpty() && p.get("lat") == null) {
			throw new ApiError(100, "Message is empty");
		}
		long now = System.currentTimeMillis();
		while (!me.sendTimes.isEmpty() && me.sendTimes.peekFirst() < now - SEND_WINDOW_MS) me.sendTimes.removeFirst();
		if (me.sendTimes.size() >= SENDS_BEFORE_CAPTCHA) {
			String sid = p.get("captcha_sid");
			String answer = sid == null ? null : captchas.remove(sid);
			if (answer == null || !answer.equals(p.get("captcha_key"))) throw captchaNeeded();
			me.sendTimes.clear();
		}
		me.sendTimes.addLast(now);
		Message m = newMessage(me.id, chatId > 0 ? 0 : uid, chatId > 0 ? chatId : 0, text);
		m.guid = guid;
		m.photos = photoIds;
		m.fwd = fwd;
		if (p.get("lat") != null && p.get("long") != null) {
			m.lat = p.get("lat");
			m.lon = p.get("long");
		}
		pushMessage(m, host);
		return m.id;
	}

	private Object delete(Account me, Map<String, String> p) throws ApiError {
		for (String id : csv(p.get("message_ids"))) {
			Message m = messages.get(parseLong(id));
			if (m != null && visible(m, me)) {
				m.deletedFor.add(me.id);
				push(me, new JSONArray().put(0).put(m.id).put(0).put(peerKey(m, me)));
			}
		}
		return 1;
	}

	private Object deleteDialog(Account me, Map<String, String> p) throws ApiError {
		long uid = longParam(p, "user_id", 0), chatId = longParam(p, "chat_id", 0);
		for (Message m : messages.values()) {
			if (visible(m, me) && inDialog(m, me, uid, chatId)) m.deletedFor.add(me.id);
		}
		return 1;
	}

	private Object setActivity(Account me, Map<String, String> p) throws ApiError {
		long chatId = longParam(p, "chat_id", 0);
		if (chatId > 0) {
			for (long member : memberChat(me, p).members) {
				if (member != me.id) push(accounts.get(member), new JSONArray().put(62).put(me.id).put(chatId));
			}
		} else {
			push(user(longParam(p, "user_id", 0)), new JSONArray().put(61).put(me.id));
		}
		return 1;
	}

	private Object markAsRead(Account me, Map<String, String> p) throws ApiError {
		for (String id : csv(p.get("message_ids"))) {
			Message m = messages.get(parseLong(id));
			if (m != null && visible(m, me) && m.from != me.id && m.readBy.add(me.id)) {
				push(me, new JSONArray().put(3).put(m.id).put(1).put(peerKey(m, me)));
				Account author = accounts.get(m.from);
				push(author, new JSONArray().put(3).put(m.id).put(1).put(peerKey(m, author)));
			}
		}
		return 1;
	}

	/** Marks received messages unread again; only the reader hears it: [2, mid, 1, peer]. */
	private Object markAsNew(Account me, Map<String, String> p) throws ApiError {
		for (String id : csv(p.get("message_ids"))) {
			Message m = messages.get(parseLong(id));
			if (m != null && visible(m, me) && m.from != me.id && m.readBy.remove(me.id)) {
				push(me, new JSONArray().put(2).put(m.id).put(1).put(peerKey(m, me)));
			}
		}
		return 1;
	}

	private Message newMessage(long from, long peer, long chatId, String text) {
		Message m = new Message();
		m.id = nextMessage++;
		m.from = from;
		m.peer = peer;
		m.chatId = chatId;
		m.text = text;
		m.date = System.currentTimeMillis() / 1000;
		if (chatId > 0) {
			m.recipients.addAll(chats.get(chatId).members);
		} else {
			m.recipients.add(from);
			m.recipients.add(peer);
		}
		m.readBy.add(from);
		messages.put(m.id, m);
		return m;
	}

	/** The new message reaches every recipient, the sender included, as long-poll 101. */
	private void pushMessage(Message m, String host) {
		for (long r : m.recipients) {
			Account a = accounts.get(r);
			push(a, new JSONArray().put(101).put(put(new JSONObject(), "message", messageJson(m, a, host))));
		}
	}

	private boolean visible(Message m, Account me) {
		return m.recipients.contains(me.id) && !m.deletedFor.contains(me.id);
	}

	private boolean inDialog(Message m, Account me, long uid, long chatId) {
		if (chatId > 0) return m.chatId == chatId;
		return m.chatId == 0 && (m.from == me.id ? m.peer == uid : m.from == uid);
	}

	/** The dialog a message is in, seen by me: the other user, or CHAT_PEER_BASE + chat id. */
	private long peerKey(Message m, Account me) {
		if (m.chatId > 0) return CHAT_PEER_BASE + m.chatId;
		return m.from == me.id ? m.peer : m.from;
	}

	private int unreadCount(Account me) {
		int n = 0;
		for (Message m : messages.values()) {
			if (visible(m, me) && m.from != me.id && !m.readBy.contains(me.id)) n++;
		}
		return n;
	}

	// ---------------------------------------------------------------------------------- chats

	private Object chatCreate(Account me, Map<String, String> p, String host) throws ApiError {
		Chat chat = new Chat();
		chat.admin = me.id;
		chat.title = required(p, "title");
		chat.members.add(me.id);
		for (String id : csv(p.get("user_ids"))) {
			chat.members.add(user(parseLong(id)).id);
		}
		if (chat.members.size() < 2) throw new ApiError(100, "No users given");
		chat.id = nextChat++;
		chats.put(chat.id, chat);
		chatAction(chat, me, "chat_create", 0, host);
		return chat.id;
	}

	private Object chatAddUser(Account me, Map<String, String> p, String host) throws ApiError {
		Chat chat = memberChat(me, p);
		Account a = user(longParam(p, "user_id", 0));
		if (!chat.members.add(a.id)) throw new ApiError(15, "User is already in the chat");
		chatAction(chat, me, "chat_invite_user", a.id, host);
		return 1;
	}

	private Object chatRemoveUser(Account me, Map<String, String> p, String host) throws ApiError {
		Chat chat = memberChat(me, p);
		Account a = user(longParam(p, "user_id", 0));
		if (!chat.members.contains(a.id)) throw new ApiError(100, "User is not in the chat");
		if (a != me && chat.admin != me.id) throw new ApiError(15, "Access denied: only the chat admin removes others");
		chat.members.remove(a.id);
		chatAction(chat, me, "chat_kick_user", a.id, host);
		return 1;
	}

	private Object chatSetTitle(Account me, Map<String, String> p, String host) throws ApiError {
		Chat chat = memberChat(me, p);
		chat.title = required(p, "title");
		chatAction(chat, me, "chat_title_update", 0, host);
		return 1;
	}

	/** A service message telling the members about the change, then long-poll 51 to them. */
	private void chatAction(Chat chat, Account me, String action, long actionMid, String host) {
		Message m = newMessage(me.id, 0, chat.id, actionText(action, chat, me, accounts.get(actionMid)));
		if (action.equals("chat_kick_user")) m.recipients.add(actionMid); // the removed member is told too
		m.action = action;
		m.actionMid = actionMid;
		pushMessage(m, host);
		if (!action.equals("chat_create")) {
			for (long member : m.recipients) {
				push(accounts.get(member), new JSONArray().put(51).put(chat.id).put(0));
			}
		}
	}

	/** The body of a service message, as the members see it in the chat. */
	private static String actionText(String action, Chat chat, Account me, Account other) {
		switch (action) {
		case "chat_create": return "created the chat \u201c" + chat.title + "\u201d";
		case "chat_title_update": return "changed the chat title to \u201c" + chat.title + "\u201d";
		case "chat_invite_user": return "invited " + other.name();
		default: return other == me ? "left the chat" : "removed " + other.name();
		}
	}

	private Chat memberChat(Account me, Map<String, String> p) throws ApiError {
		Chat chat = chats.get(longParam(p, "chat_id", 0));
		if (chat == null || !chat.members.contains(me.id)) throw new ApiError(15, "Access denied: not a chat member");
		return chat;
	}

	// --------------------------------------------------------------------------------- photos

	private Object uploadServer(Account me, String host) {
		String ticket = randomHex(16);
		uploadTickets.put(ticket, me.id);
		return put(new JSONObject(), "upload_url", "https://" + host + "/upload?ticket=" + ticket);
	}

	/** Keeps an uploaded file until photos.save; null for an unknown ticket. */
	synchronized JSONObject upload(String ticket, byte[] bytes) {
		Long owner = uploadTickets.remove(ticket);
		if (owner == null) return null;
		Upload u = new Upload();
		u.owner = owner;
		u.hash = randomHex(16);
		u.bytes = bytes;
		String key = randomHex(12);
		uploads.put(key, u);
		JSONObject r = new JSONObject();
		put(r, "server", "1");
		put(r, "photo", key);
		put(r, "hash", u.hash);
		return r;
	}

	private Object photoSave(Account me, Map<String, String> p, String host) throws ApiError {
		Upload u = uploads.get(required(p, "photo"));
		if (u == null || u.owner != me.id || !u.hash.equals(p.get("hash")) || !"1".equals(p.get("server"))) {
			throw new ApiError(100, "Invalid upload");
		}
		uploads.remove(p.get("photo"));
		Photo ph = new Photo();
		ph.id = nextPhoto++;
		ph.owner = me.id;
		ph.bytes = u.bytes;
		photos.put(ph.id, ph);
		return new JSONArray().put(photoJson(ph, host));
	}

	synchronized byte[] photoBytes(long owner, long id) {
		Photo ph = photos.get(id);
		return ph != null && ph.owner == owner ? ph.bytes : null;
	}

	synchronized byte[] avatar(long uid, int size) {
		Account a = accounts.get(uid);
		return a == null || size < 1 || size > 400 ? null : Media.avatar(a.color, size);
	}

	// ---------------------------------------------------------------------------------- audio

	private Object audioGet(Account me, Map<String, String> p, String host) throws ApiError {
		Account owner = user(longParam(p, "owner_id", me.id));
		if (owner != me && owner.audioPrivate) throw new ApiError(201, "Access denied: audio list is private");
		List<Track> list = new ArrayList<Track>();
		for (Track t : tracks.values()) {
			if (t.owner == owner.id) list.add(0, t);
		}
		return trackPage(list, p, host);
	}

	private Object audioSearch(Map<String, String> p, String host) throws ApiError {
		String q = p.containsKey("q") ? p.get("q").toLowerCase() : "";
		List<Track> list = new ArrayList<Track>();
		Set<String> seen = new HashSet<String>();
		for (Track t : tracks.values()) {
			String name = (t.artist + " - " + t.title).toLowerCase();
			if (name.contains(q) && !accounts.get(t.owner).audioPrivate && seen.add(name)) list.add(t);
		}
		return trackPage(list, p, host);
	}

	private Object audioAdd(Account me, Map<String, String> p) throws ApiError {
		Track t = track(p);
		if (t.owner != me.id && accounts.get(t.owner).audioPrivate) throw new ApiError(201, "Access denied");
		Track copy = new Track();
		copy.id = nextTrack++;
		copy.owner = me.id;
		copy.artist = t.artist;
		copy.title = t.title;
		copy.duration = t.duration;
		copy.hz = t.hz;
		tracks.put(copy.id, copy);
		return copy.id;
	}

	private Object audioDelete(Account me, Map<String, String> p) throws ApiError {
		Track t = track(p);
		if (t.owner != me.id) throw new ApiError(15, "Access denied: not your audio");
		tracks.remove(t.id);
		return 1;
	}

	private Track track(Map<String, String> p) throws ApiError {
		Track t = tracks.get(longParam(p, "audio_id", 0));
		if (t == null || t.owner != longParam(p, "owner_id", 0)) throw new ApiError(100, "Audio not found");
		return t;
	}

	synchronized byte[] audioBytes(long owner, long id) {
		Track t = tracks.get(id);
		return t != null && t.owner == owner ? Media.tone(t.hz, t.duration) : null;
	}

	private Object trackPage(List<Track> list, Map<String, String> p, String host) throws ApiError {
		JSONArray r = new JSONArray();
		int offset = (int) longParam(p, "offset", 0), count = (int) longParam(p, "count", 100);
		for (int i = offset; i < list.size() && i < offset + count; i++) {
			Track t = list.get(i);
			JSONObject j = new JSONObject();
			put(j, "aid", t.id);
			put(j, "owner_id", t.owner);
			put(j, "artist", t.artist);
			put(j, "title", t.title);
			put(j, "duration", t.duration);
			put(j, "url", "https://" + host + "/audio/" + t.owner + "_" + t.id + ".wav");
			r.put(j);
		}
		return r;
	}

	// ------------------------------------------------------------------------------ long poll

	private Object longPollState(Account me, Map<String, String> p, String host) {
		JSONObject r = new JSONObject();
		for (String k : csv(p.get("keys"))) {
			if (k.equals("lp")) {
				String key = randomHex(16);
				pollKeys.put(key, me.id);
				JSONObject lp = new JSONObject();
				put(lp, "key", key);
				put(lp, "server", host + "/lp");
				put(lp, "ts", me.events.size());
				put(r, "lp", lp);
			} else if (k.equals("c")) {
				put(r, "c", put(new JSONObject(), "messages", unreadCount(me)));
			} else if (k.equals("of")) {
				JSONArray of = new JSONArray();
				for (long f : me.friends) {
					if (accounts.get(f).online) of.put(f);
				}
				put(r, "of", of);
			}
		}
		return r;
	}

	synchronized void expirePollKeys() {
		pollKeys.clear();
	}

	/** Waits up to waitSec for events after ts: {"ts","updates"}, or {"failed"} for a bad key or ts. */
	synchronized JSONObject check(String key, long ts, int waitSec) throws InterruptedException {
		Long uid = key == null ? null : pollKeys.get(key);
		if (uid == null) return put(new JSONObject(), "failed", 2);
		Account me = accounts.get(uid);
		if (ts < 0 || ts > me.events.size()) return put(new JSONObject(), "failed", 1);
		long end = System.currentTimeMillis() + Math.min(Math.max(waitSec, 0), 25) * 1000L;
		long left;
		while (me.events.size() == ts && (left = end - System.currentTimeMillis()) > 0) {
			wait(left);
		}
		JSONObject r = new JSONObject();
		put(r, "ts", me.events.size());
		put(r, "updates", new JSONArray(me.events.subList((int) ts, me.events.size())));
		return r;
	}

	private void push(Account a, JSONArray event) {
		a.events.add(event);
		notifyAll();
	}

	// ---------------------------------------------------------------------------- JSON shapes

	private JSONObject userJson(Account a, Account me, String host) {
		JSONObject u = new JSONObject();
		put(u, "uid", a.id);
		put(u, "first_name", a.first);
		put(u, "last_name", a.last);
		put(u, "sex", a.sex);
		String avatar = "https://" + host + "/avatar/" + a.id + "_";
		put(u, "photo", avatar + "50.png");
		put(u, "photo_medium", avatar + "100.png");
		put(u, "photo_big", avatar + "200.png");
		put(u, "online", a.online ? 1 : 0);
		put(u, "last_seen", a.lastSeen / 1000);
		// Phone numbers are shown to the user himself and to friends only.
		if (a == me || a.friends.contains(me.id)) put(u, "phone", a.phone);
		return u;
	}

	private JSONObject messageJson(Message m, Account me, String host) {
		JSONObject j = new JSONObject();
		put(j, "mid", m.id);
		put(j, "from_id", m.from);
		put(j, "uid", m.chatId > 0 || m.from != me.id ? m.from : m.peer);
		put(j, "date", m.date);
		put(j, "out", m.from == me.id ? 1 : 0);
		boolean read = m.from == me.id ? m.readBy.size() > 1 : m.readBy.contains(me.id);
		put(j, "read_state", read ? 1 : 0);
		put(j, "body", m.text);
		if (m.chatId > 0) {
			Chat chat = chats.get(m.chatId);
			put(j, "chat_id", m.chatId);
			put(j, "title", chat.title);
			put(j, "users_count", chat.members.size());
			StringBuilder active = new StringBuilder();
			for (long member : chat.members) {
				if (member != me.id) active.append(active.length() > 0 ? "," : "").append(member);
			}
			put(j, "chat_active", active.toString());
			put(j, "admin_id", chat.admin);
		}
		if (m.action != null) {
			put(j, "action", m.action);
			if (m.actionMid != 0) put(j, "action_mid", m.actionMid);
		}
		if (!m.photos.isEmpty()) {
			JSONArray att = new JSONArray();
			for (long id : m.photos) {
				JSONObject a = new JSONObject();
				put(a, "type", "photo");
				put(a, "photo", photoJson(photos.get(id), host));
				att.put(a);
			}
			put(j, "attachments", att);
		}
		if (m.lat != null) put(j, "geo", put(new JSONObject(), "coordinates", m.lat + " " + m.lon));
		if (!m.fwd.isEmpty()) {
			JSONArray fwd = new JSONArray();
			for (long id : m.fwd) {
				Message f = messages.get(id);
				JSONObject fj = messageJson(f, accounts.get(f.from), host);
				// A forwarded message names its author in uid.
				put(fj, "uid", f.from);
				fwd.put(fj);
			}
			put(j, "fwd_messages", fwd);
		}
		return j;
	}

	private JSONObject photoJson(Photo ph, String host) {
		JSONObject j = new JSONObject();
		put(j, "pid", ph.id);
		put(j, "owner_id", ph.owner);
		String url = "https://" + host + "/photo/" + ph.owner + "_" + ph.id + ".jpg";
		put(j, "src", url);
		put(j, "src_big", url);
		return j;
	}

	private JSONArray userList(Account me, Set<Long> ids, String host) {
		JSONArray r = new JSONArray();
		for (Account a : accountsOf(ids)) {
			r.put(userJson(a, me, host));
		}
		return r;
	}

	/** The offset/count window of a list, each item turned into JSON. */
	private <T> JSONArray page(List<T> list, Map<String, String> p, int defaultCount, Function<T, JSONObject> json) throws ApiError {
		JSONArray r = new JSONArray();
		int offset = (int) longParam(p, "offset", 0), count = (int) longParam(p, "count", defaultCount);
		for (int i = offset; i < list.size() && i < offset + count; i++) {
			r.put(json.apply(list.get(i)));
		}
		return r;
	}

	// -------------------------------------------------------------------------------- helpers

	private void makeFriends(long a, long b) {
		accounts.get(a).friends.add(b);
		accounts.get(b).friends.add(a);
	}

	private List<Account> accountsOf(Set<Long> ids) {
		List<Account> list = new ArrayList<Account>();
		for (long id : ids) {
			list.add(accounts.get(id));
		}
		return list;
	}

	private Account user(long id) throws ApiError {
		Account a = accounts.get(id);
		if (a == null) throw new ApiError(113, "Invalid user id: " + id);
		return a;
	}

	private Account byPhone(String digits) {
		for (Account a : accounts.values()) {
			if (digits(a.phone).equals(digits)) return a;
		}
		return null;
	}

	/** The digits of a phone number, which must have 7 to 15 of them. */
	private static String validPhone(String phone) throws ApiError {
		if (phone == null || !phone.matches("\\+?[0-9 ()-]+") || !digits(phone).matches("[0-9]{7,15}")) {
			throw new ApiError(100, "Invalid phone number");
		}
		return digits(phone);
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static List<String> csv(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String part : s.split(",")) {
				if (part.trim().length() > 0) list.add(part.trim());
			}
		}
		return list;
	}

	private static String required(Map<String, String> p, String name) throws ApiError {
		String v = p.get(name);
		if (v == null) throw new ApiError(100, "Parameter missing: " + name);
		return v;
	}

	private static long longParam(Map<String, String> p, String name, long def) throws ApiError {
		String v = p.get(name);
		return v == null || v.length() == 0 ? def : parseLong(v);
	}

	private static long parseLong(String v) throws ApiError {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(100, "Invalid number: " + v);
		}
	}

	private String randomHex(int chars) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < chars) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
