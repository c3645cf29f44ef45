package unnamed;

import android.util.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API client. A call is GET {baseUrl}/method/{name}?{params}&access_token={token}; the reply
 * is {"response": ...} or {"error": {"error_code", "error_msg", "captcha_sid", "captcha_img"}},
 * which is thrown as ApiException. Network failures are thrown as IOException.
 * Parameters marked "unused" are always null at the call sites and are not sent.
 */
public class VKApiWrapper {
	private final String baseUrl;
	private String accessToken;
	private String secret;
	private String uid;

	public VKApiWrapper(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getUserId() {
		return Long.parseLong(uid);
	}

	/**
	 * Makes one call. params are name/value pairs; null values are left out.
	 */
	private JSONObject request(String method, Object... params) throws IOException, JSONException {
		StringBuilder url = new StringBuilder(baseUrl).append("/method/").append(method).append('?');
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				url.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8")).append('&');
			}
		}
		if (accessToken != null) {
			url.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		try {
			JSONObject reply = new JSONObject(StreamUtils.readString(connection.getInputStream()));
			JSONObject error = reply.optJSONObject("error");
			if (error != null) {
				throw new ApiException(error.optInt("error_code"), error.optString("error_msg"),
						error.optString("captcha_sid", null), error.optString("captcha_img", null));
			}
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	private static List<User> users(JSONArray array) throws JSONException {
		List<User> users = new ArrayList<User>(array.length());
		for (int i = 0; i < array.length(); i++) {
			users.add(User.parse(array.getJSONObject(i)));
		}
		return users;
	}

	private ArrayList<Conversation> messages(JSONArray array) throws JSONException {
		ArrayList<Conversation> messages = new ArrayList<Conversation>(array.length());
		for (int i = 0; i < array.length(); i++) {
			messages.add(Conversation.fromMessage(array.getJSONObject(i), false, 0, false, getUserId()));
		}
		return messages;
	}

	private static List<AudioItem> audio(JSONArray array) throws JSONException {
		List<AudioItem> items = new ArrayList<AudioItem>(array.length());
		for (int i = 0; i < array.length(); i++) {
			items.add(AudioItem.parse(array.getJSONObject(i)));
		}
		return items;
	}

	// ---------------------------------------------------------------- login and signup

	public LoginResult login(String login, String password, String captchaSid, String captchaKey) throws IOException, JSONException {
		JSONObject r = request("auth.login", "login", login, "password", password,
				"captcha_sid", captchaSid, "captcha_key", captchaKey).getJSONObject("response");
		return new LoginResult(r.getString("access_token"), r.getString("secret"), r.getString("uid"));
	}

	/** 1 when the phone is free for signup. */
	public int checkPhoneNumber(String phone) throws IOException, JSONException {
		return request("auth.checkPhone", "phone", phone).getInt("response");
	}

	/** Sends a confirmation code to the phone; returns the sid that asks for a resend later. */
	public String signup(String phone, String firstName, String lastName, String sid) throws IOException, JSONException {
		return request("auth.signup", "phone", phone, "first_name", firstName, "last_name", lastName, "sid", sid)
				.getString("response");
	}

	/** Creates the account; returns its uid. */
	public String confirmSignupCode(String phone, String code, String password) throws IOException, JSONException {
		return request("auth.confirm", "phone", phone, "code", code, "password", password).getString("response");
	}

	// ------------------------------------------------------------------------ users and friends

	public User fetchCurrentUser() throws IOException, JSONException {
		return User.parse(request("users.get").getJSONArray("response").getJSONObject(0));
	}

	public List getUsers(long[] ids) throws IOException, JSONException {
		StringBuilder csv = new StringBuilder();
		for (long id : ids) {
			csv.append(csv.length() > 0 ? "," : "").append(id);
		}
		return users(request("users.get", "user_ids", csv).getJSONArray("response"));
	}

	public List getTopFriends(int count) throws IOException, JSONException {
		List<User> friends = users(request("friends.getTop", "count", count).getJSONArray("response"));
		for (User friend : friends) {
			friend.top = true;
		}
		return friends;
	}

	public List getFriends(int offset, int count) throws IOException, JSONException {
		return users(request("friends.get", "offset", offset, "count", count).getJSONArray("response"));
	}

	/** Number of incoming friend requests. */
	public int getInvitesCount() throws IOException, JSONException {
		return request("friends.getRequestsCount").getInt("response");
	}

	/** The users who sent a friend request. */
	public List getInvites() throws IOException, JSONException {
		return users(request("friends.getRequests").getJSONArray("response"));
	}

	public List getSuggestions(String key, int count) throws IOException, JSONException {
		return users(request("friends.getSuggestions", "key", key, "count", count).getJSONArray("response"));
	}

	/** People search by name over all users. */
	public List<User> searchFriends(String query, long count, long offset) throws IOException, JSONException {
		return users(request("users.search", "q", query, "count", count, "offset", offset).getJSONArray("response"));
	}

	/** Deletes a friend (1) or declines his friend request (2). */
	public int deleteFriend(Long uid) throws IOException, JSONException {
		return request("friends.delete", "user_id", uid).getInt("response");
	}

	/** Sends a friend request (1) or accepts his (2). */
	public int addFriend(Long uid) throws IOException, JSONException {
		return request("friends.add", "user_id", uid).getInt("response");
	}

	/** Adds comma-separated numbers to the user's phone book on the server. */
	public void registerPhones(String phones) throws IOException, JSONException {
		request("contacts.register", "phones", phones);
	}

	/** The users with these comma-separated numbers; each phone is given back as sent. */
	public List<User> getUsersByPhones(String phones) throws IOException, JSONException {
		return users(request("contacts.getUsers", "phones", phones).getJSONArray("response"));
	}

	public void setOnline() throws IOException, JSONException {
		request("account.setOnline");
	}

	/** unused1, unused2: unused; flag (always 1 at the call site) is not sent. */
	public void registerDevice(String token, Object unused1, Object unused2, Integer flag) throws IOException, JSONException {
		request("account.registerDevice", "token", token);
	}

	public void unregisterDevice(String token) throws IOException, JSONException {
		request("account.unregisterDevice", "token", token);
	}

	// -------------------------------------------------------------------------------- messages

	/** The last message of each dialog, newest first. unused: unused. */
	public ArrayList getDialogs(long offset, int count, Object unused) throws IOException, JSONException {
		return messages(request("messages.getDialogs", "offset", offset, "count", count).getJSONArray("response"));
	}

	public List getMessagesById(long mid) throws IOException, JSONException {
		return messages(request("messages.getById", "message_ids", mid).getJSONArray("response"));
	}

	/** History of the dialog with uid, or of the chat when chatId > 0, newest first. */
	public List getHistory(long uid, long chatId, Long offset, int count) throws IOException, JSONException {
		return messages(request("messages.getHistory", "user_id", uid, "chat_id", chatId, "offset", offset, "count", count)
				.getJSONArray("response"));
	}

	/**
	 * Sends a message to uid, or to the chat when chatId > 0; returns its id. guid makes a resend
	 * of the same message harmless. unused: unused.
	 */
	public Long sendMessage(Long uid, long chatId, String text, Object unused, List<String> photoIds, String lat, String lon,
			List<Long> fwdMids, String guid, String captchaKey, String captchaSid) throws IOException, JSONException {
		return request("messages.send", "user_id", uid, "chat_id", chatId, "message", text,
				"attachment", PluralUtil.join(photoIds), "lat", lat, "long", lon,
				"forward_messages", PluralUtil.join(fwdMids), "guid", guid,
				"captcha_sid", captchaSid, "captcha_key", captchaKey).getLong("response");
	}

	/** Deletes the messages with these ids. */
	public void deleteMessages(Collection mids) throws IOException, JSONException {
		request("messages.delete", "message_ids", PluralUtil.join(mids));
	}

	/** Deletes the whole history of the chat (chatId > 0) or of the dialog with uid. */
	public void deleteDialog(long chatId, long uid) throws IOException, JSONException {
		request("messages.deleteDialog", "chat_id", chatId, "user_id", uid);
	}

	/** Tells the peer or the chat that the user is typing. */
	public void sendTyping(Long uid, Long chatId) throws IOException, JSONException {
		request("messages.setActivity", "user_id", uid, "chat_id", chatId);
	}

	/** Whether the user is online, and when he was last seen (Unix seconds). */
	public Pair getOnlineStatus(long uid) throws IOException, JSONException {
		JSONObject user = request("users.get", "user_ids", uid).getJSONArray("response").getJSONObject(0);
		return new Pair<Boolean, Long>(user.optInt("online") == 1, user.optLong("last_seen"));
	}

	/** ids: comma-separated message ids. */
	public void markMessagesRead(String ids) throws IOException, JSONException {
		request("messages.markAsRead", "message_ids", ids);
	}

	public List<Conversation> searchMessages(String query, long offset, int count) throws IOException, JSONException {
		return messages(request("messages.search", "q", query, "offset", offset, "count", count).getJSONArray("response"));
	}

	/**
	 * The raw reply with the requested parts under "response": "lp" (long-poll key, server, ts),
	 * "c" (counters), "of" (online friends).
	 */
	public JSONObject getLongPollState(String... keys) throws IOException, JSONException {
		return request("longpoll.getState", "keys", PluralUtil.join(Arrays.asList(keys)));
	}

	// ----------------------------------------------------------------------------------- chats

	/** Creates a chat of the user and uids; returns its id. */
	public Long createChat(Collection uids, String title) throws IOException, JSONException {
		return request("chats.create", "user_ids", PluralUtil.join(uids), "title", title).getLong("response");
	}

	public void addChatUser(long chatId, long uid) throws IOException, JSONException {
		request("chats.addUser", "chat_id", chatId, "user_id", uid);
	}

	/** 1 when removed. */
	public Integer removeChatUser(long chatId, long uid) throws IOException, JSONException {
		return request("chats.removeUser", "chat_id", chatId, "user_id", uid).getInt("response");
	}

	public void changeChatTitle(long chatId, String title) throws IOException, JSONException {
		request("chats.setTitle", "chat_id", chatId, "title", title);
	}

	public List getChatUsers(long chatId) throws IOException, JSONException {
		return users(request("chats.getUsers", "chat_id", chatId).getJSONArray("response"));
	}

	// ---------------------------------------------------------------------------------- photos

	/** The URL a photo is posted to as multipart "file1". */
	public String getPhotoUploadServer() throws JSONException {
		try {
			return request("photos.getUploadServer").getJSONObject("response").getString("upload_url");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Turns an upload's server/photo/hash into the saved photos. */
	public List<PhotoAttachment> savePhoto(String server, String photo, String hash) throws JSONException {
		JSONArray array;
		try {
			array = request("photos.save", "server", server, "photo", photo, "hash", hash).getJSONArray("response");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<PhotoAttachment> photos = new ArrayList<PhotoAttachment>(array.length());
		for (int i = 0; i < array.length(); i++) {
			photos.add(PhotoAttachment.parse(array.getJSONObject(i)));
		}
		return photos;
	}

	// ----------------------------------------------------------------------------------- audio

	/** The owner's tracks; error 201 when his list is private. unused1, unused2: unused. */
	public List getAudio(Long ownerId, Object unused1, Object unused2, long offset) throws IOException, JSONException {
		return audio(request("audio.get", "owner_id", ownerId, "offset", offset).getJSONArray("response"));
	}

	/** Tracks whose artist or title contains the query; all tracks for "". */
	public List searchAudio(String query, Long offset) throws IOException, JSONException {
		return audio(request("audio.search", "q", query, "offset", offset).getJSONArray("response"));
	}

	/** Copies the track to the user's list; returns the copy's id. unused: unused. */
	public String addAudio(Long audioId, Long ownerId, Object unused) throws IOException, JSONException {
		return request("audio.add", "audio_id", audioId, "owner_id", ownerId).getString("response");
	}

	public String deleteAudio(Long audioId, Long ownerId) throws IOException, JSONException {
		return request("audio.delete", "audio_id", audioId, "owner_id", ownerId).getString("response");
	}
}
