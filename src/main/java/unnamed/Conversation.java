package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message. A dialog is represented by its last message. chatId > 0 marks a chat message, in
 * which userId is the author; otherwise userId is the peer of the one-to-one dialog.
 */
public class Conversation {
	/** Long-poll peers above this are chats. */
	private static final long CHAT_PEER_OFFSET = 2000000000L;

	/** 0 for a message that has no id (a placeholder or a forwarded message). */
	public long messageId;
	public long userId;
	public long chatId;
	/** Milliseconds. */
	public long timestamp;
	public boolean read;
	public boolean outgoing;
	/** The chat title; null for one-to-one messages. */
	public String title;
	public int usersCount;
	/** Chat members other than the current user. */
	public List<Long> chatMembers = new ArrayList<Long>();
	public String text = "";
	/** Attachment list, or null when there is none. */
	public List attachments;
	/** The geo attachment; it is one of {@link #attachments}. */
	public Attachment geoAttachment;
	/** Forwarded messages (Conversation), or null. */
	public List forwarded;

	// Display state kept by the adapters.
	public String displayName = "";
	public Bitmap cachedPhoto;
	public String timeText;
	public long timeUpdated;

	public boolean isChat() {
		return chatId > 0;
	}

	/**
	 * True when the message carries the chat's title and member count.
	 */
	public boolean isChatInfo() {
		return isChat() && title != null && usersCount > 0;
	}

	/**
	 * Builds a message from its API object.
	 *
	 * @param json the message object
	 * @param forwarded the object is an entry of "fwd_messages": it has no id and is shown read
	 * @param previewLength if positive, the body is cut to this many characters
	 * @param markRead the message counts as read whatever its read_state
	 * @param selfUid the current user, left out of the chat members
	 */
	public static Conversation fromMessage(JSONObject json, boolean forwarded, int previewLength,
			boolean markRead, long selfUid) throws JSONException {
		Conversation msg = new Conversation();
		msg.messageId = json.optLong("mid");
		msg.userId = json.getLong("uid");
		msg.chatId = json.optLong("chat_id");
		msg.timestamp = json.optLong("date") * 1000L;
		msg.outgoing = forwarded ? msg.userId == selfUid : json.optInt("out") == 1;
		msg.read = forwarded || markRead || json.optInt("read_state") == 1;
		msg.text = json.optString("body", "");
		if (previewLength > 0 && msg.text.length() > previewLength) {
			msg.text = msg.text.substring(0, previewLength);
		}
		if (msg.isChat()) {
			msg.title = json.optString("title", null);
			msg.usersCount = json.optInt("users_count");
			String active = json.optString("chat_active", "");
			for (String uid : active.split(",")) {
				if (uid.length() > 0 && Long.parseLong(uid) != selfUid) {
					msg.chatMembers.add(Long.valueOf(uid));
				}
			}
		}

		JSONArray attachments = json.optJSONArray("attachments");
		if (attachments != null) {
			msg.attachments = new ArrayList(attachments.length());
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject a = attachments.getJSONObject(i);
				if ("photo".equals(a.optString("type"))) {
					Attachment attachment = new Attachment();
					attachment.photo = PhotoAttachment.parse(a.getJSONObject("photo"));
					msg.attachments.add(attachment);
				}
			}
		}
		JSONObject geo = json.optJSONObject("geo");
		if (geo != null) {
			Attachment attachment = new Attachment();
			attachment.geo = GeoAttachment.parse(geo);
			if (msg.attachments == null) {
				msg.attachments = new ArrayList(1);
			}
			msg.attachments.add(attachment);
			msg.geoAttachment = attachment;
		}

		JSONArray fwd = json.optJSONArray("fwd_messages");
		if (fwd != null) {
			msg.forwarded = new ArrayList(fwd.length());
			for (int i = 0; i < fwd.length(); i++) {
				msg.forwarded.add(fromMessage(fwd.getJSONObject(i), true, 0, true, selfUid));
			}
		}
		return msg;
	}

	/**
	 * Builds a message from a long-poll "new message" update
	 * [code, mid, flags, peer, date, title, body]: flags bit 1 = unread, bit 2 = outgoing; a peer
	 * above 2000000000 is a chat, whose author is then in the optional 8th element {"from": uid}.
	 */
	public static Conversation fromLongPollUpdate(JSONArray update) throws JSONException {
		Conversation msg = new Conversation();
		msg.messageId = update.getLong(1);
		int flags = update.getInt(2);
		long peer = update.getLong(3);
		msg.timestamp = update.getLong(4) * 1000L;
		msg.read = (flags & 1) == 0;
		msg.outgoing = (flags & 2) != 0;
		msg.text = update.optString(6, "");
		if (peer > CHAT_PEER_OFFSET) {
			msg.chatId = peer - CHAT_PEER_OFFSET;
			msg.title = update.optString(5, null);
			JSONObject extra = update.optJSONObject(7);
			msg.userId = extra != null ? extra.optLong("from") : 0;
		} else {
			msg.userId = peer;
		}
		return msg;
	}
}
