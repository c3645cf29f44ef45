package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local cache: friends, the top friends' order, messages (the dialogs list is the newest
 * message of each dialog) and the device contact to user map. Callers run on their own background
 * threads, often at once. No method throws: failures are logged and reads then give empty lists.
 * The file is deleted at logout while this helper may still hold it open, so each call first
 * checks the file and reopens a new one when it is gone.
 */
public class CacheDatabase extends SQLiteOpenHelper {
	private static final String TAG = "CacheDatabase";
	private static final String NAME = "vkmessenger.db";
	private static final int VERSION = 1;
	/** The most messages of one dialog read back at once. */
	private static final int HISTORY_LIMIT = 100;

	private static final String USER_COLUMNS = "users.uid, name, online, sex, phone, photo, photo_big, top";

	private final Context context;

	public CacheDatabase(Context context) {
		super(context, NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE users (uid INTEGER PRIMARY KEY, name TEXT NOT NULL, online INTEGER, "
				+ "sex INTEGER, phone TEXT, photo TEXT, photo_big TEXT, top INTEGER)");
		db.execSQL("CREATE TABLE top_friends (pos INTEGER, uid INTEGER PRIMARY KEY)");
		// peer is the dialog: -chat_id for a chat, else the user of the one-to-one dialog.
		db.execSQL("CREATE TABLE messages (mid INTEGER PRIMARY KEY, peer INTEGER, uid INTEGER, "
				+ "chat_id INTEGER, date INTEGER, title TEXT, users_count INTEGER, json TEXT NOT NULL)");
		db.execSQL("CREATE INDEX messages_peer ON messages (peer, date)");
		db.execSQL("CREATE TABLE contacts (contact_id INTEGER PRIMARY KEY, uid INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Everything here is a cache of the server, so an old file is simply dropped.
		db.execSQL("DROP TABLE IF EXISTS users");
		db.execSQL("DROP TABLE IF EXISTS top_friends");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS contacts");
		onCreate(db);
	}

	/**
	 * Closes the handle of a deleted file first, so a new file is made.
	 */
	private synchronized SQLiteDatabase open() {
		if (!context.getDatabasePath(NAME).exists()) {
			close();
		}
		return getWritableDatabase();
	}

	public void saveUsers(List<User> users) {
		try {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				for (User user : users) {
					ContentValues values = new ContentValues();
					values.put("uid", user.id);
					values.put("name", user.name);
					values.put("online", user.online != null && user.online.booleanValue() ? 1 : 0);
					values.put("sex", user.sex);
					values.put("phone", user.phone);
					values.put("photo", user.photoUrl);
					values.put("photo_big", user.avatarUrl);
					values.put("top", user.top ? 1 : 0);
					db.replace("users", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save users!", e);
		}
	}

	public void deleteUsers(Long[] ids) {
		try {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				for (Long id : ids) {
					String[] args = new String[] {String.valueOf(id)};
					db.delete("users", "uid = ?", args);
					db.delete("top_friends", "uid = ?", args);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to delete users!", e);
		}
	}

	/**
	 * Replaces the stored top friends with the given ids, in their order.
	 */
	public void saveTopFriends(List<Long> ids) {
		try {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				db.delete("top_friends", null, null);
				for (int i = 0; i < ids.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("pos", i);
					values.put("uid", ids.get(i));
					db.replace("top_friends", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save top friends!", e);
		}
	}

	/**
	 * The top friends in their saved order. Only those whose user row is stored are returned.
	 */
	public List<User> getTopFriends() {
		return queryUsers("SELECT " + USER_COLUMNS
				+ " FROM users JOIN top_friends ON users.uid = top_friends.uid ORDER BY pos");
	}

	public List<User> getFriends() {
		return queryUsers("SELECT " + USER_COLUMNS + " FROM users");
	}

	private List<User> queryUsers(String sql) {
		List<User> result = new ArrayList<User>();
		Cursor cursor = null;
		try {
			cursor = open().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				User user = new User(cursor.getLong(0), cursor.getString(1));
				user.online = cursor.getInt(2) == 1;
				user.sex = cursor.isNull(3) ? null : cursor.getInt(3);
				user.phone = cursor.getString(4);
				user.photoUrl = cursor.getString(5);
				user.avatarUrl = cursor.getString(6);
				user.top = cursor.getInt(7) == 1;
				result.add(user);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to read users!", e);
		} finally {
			CursorUtils.close(cursor);
		}
		return result;
	}

	/**
	 * Saves messages, replacing those with the same id. Messages without an id are not stored.
	 */
	public void saveMessages(List messages) {
		try {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				for (Conversation message : (List<Conversation>) messages) {
					if (message.messageId <= 0) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("mid", message.messageId);
					values.put("peer", message.isChat() ? -message.chatId : message.userId);
					values.put("uid", message.userId);
					values.put("chat_id", message.chatId);
					values.put("date", message.timestamp);
					values.put("title", message.title);
					values.put("users_count", message.usersCount);
					values.put("json", toJson(message).toString());
					db.replace("messages", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save messages!", e);
		}
	}

	/**
	 * The newest message of each dialog, newest dialog first.
	 */
	public List<Conversation> getDialogs() {
		// With MAX() SQLite takes the other columns from the row holding the maximum.
		return queryMessages(
				"SELECT json, title, users_count, MAX(date) FROM messages GROUP BY peer ORDER BY date DESC",
				null);
	}

	/**
	 * The newest stored messages of one dialog, oldest first: the chat's if chatId is positive,
	 * else those of the one-to-one dialog with uid. The list may be changed by the caller.
	 */
	public List getHistory(long uid, long chatId) {
		List<Conversation> result;
		if (chatId > 0) {
			result = queryMessages("SELECT json, title, users_count FROM messages WHERE chat_id = ? "
					+ "ORDER BY date DESC, mid DESC LIMIT " + HISTORY_LIMIT,
					new String[] {String.valueOf(chatId)});
		} else {
			result = queryMessages("SELECT json, title, users_count FROM messages WHERE uid = ? AND chat_id <= 0 "
					+ "ORDER BY date DESC, mid DESC LIMIT " + HISTORY_LIMIT,
					new String[] {String.valueOf(uid)});
		}
		Collections.reverse(result);
		return result;
	}

	private List<Conversation> queryMessages(String sql, String[] args) {
		List<Conversation> result = new ArrayList<Conversation>();
		Cursor cursor = null;
		try {
			cursor = open().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				JSONObject json = new JSONObject(cursor.getString(0));
				// The chat title and member count are updated in their own columns.
				if (!cursor.isNull(1)) {
					json.put("title", cursor.getString(1));
				}
				json.put("users_count", cursor.getInt(2));
				// The stored members already leave the current user out.
				result.add(Conversation.fromMessage(json, false, 0, false, 0L));
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to read messages!", e);
		} finally {
			CursorUtils.close(cursor);
		}
		return result;
	}

	public void deleteMessages(long[] mids) {
		try {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				for (long mid : mids) {
					db.delete("messages", "mid = ?", new String[] {String.valueOf(mid)});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to delete messages!", e);
		}
	}

	/**
	 * Deletes the history of the chat if chatId is positive, else of the one-to-one dialog with
	 * userId.
	 */
	public void clearHistory(Long chatId, Long userId) {
		try {
			if (chatId != null && chatId > 0) {
				open().delete("messages", "chat_id = ?", new String[] {String.valueOf(chatId)});
			} else if (userId != null) {
				open().delete("messages", "uid = ? AND chat_id <= 0", new String[] {String.valueOf(userId)});
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to clear history!", e);
		}
	}

	/**
	 * Only chats have a title; other ids are ignored.
	 */
	public void updateChatTitle(Long chatId, String title) {
		if (chatId == null || chatId <= 0) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("title", title);
			open().update("messages", values, "chat_id = ?", new String[] {String.valueOf(chatId)});
		} catch (Throwable e) {
			Log.e(TAG, "Failed to update chat title!", e);
		}
	}

	public void updateUsersCount(Long chatId, Integer count) {
		if (chatId == null || chatId <= 0 || count == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("users_count", count);
			open().update("messages", values, "chat_id = ?", new String[] {String.valueOf(chatId)});
		} catch (Throwable e) {
			Log.e(TAG, "Failed to update chat users count!", e);
		}
	}

	/**
	 * Replaces the stored map with the given one.
	 */
	public void saveContactMap(ContactIdMap map) {
		try {
			// toArray copies under the map's own lock.
			Object[] entries = map.getEntries().toArray();
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				db.delete("contacts", null, null);
				for (Object item : entries) {
					Map.Entry<Long, Long> entry = (Map.Entry<Long, Long>) item;
					if (entry.getKey() == null) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("contact_id", entry.getKey());
					values.put("uid", entry.getValue());
					db.replace("contacts", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save contacts map!", e);
		}
	}

	public void loadContactMap(ContactIdMap map) {
		Cursor cursor = null;
		try {
			cursor = open().rawQuery("SELECT contact_id, uid FROM contacts", null);
			while (cursor.moveToNext()) {
				map.put(cursor.getLong(0), cursor.getLong(1));
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to load contacts map!", e);
		} finally {
			CursorUtils.close(cursor);
		}
	}

	/**
	 * Writes a message back as the API object that Conversation.fromMessage reads.
	 */
	private static JSONObject toJson(Conversation message) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mid", message.messageId);
		json.put("uid", message.userId);
		json.put("chat_id", message.chatId);
		json.put("date", message.timestamp / 1000L);
		json.put("out", message.outgoing ? 1 : 0);
		json.put("read_state", message.read ? 1 : 0);
		json.put("body", message.text);
		if (message.isChat()) {
			json.put("chat_active", PluralUtil.join(message.chatMembers));
		}
		if (message.attachments != null) {
			JSONArray attachments = new JSONArray();
			for (Attachment attachment : (List<Attachment>) message.attachments) {
				if (attachment.photo != null) {
					JSONObject photo = new JSONObject();
					photo.put("pid", attachment.photo.id);
					photo.put("owner_id", attachment.photo.ownerId);
					photo.put("src", attachment.photo.thumbUrl);
					photo.put("src_big", attachment.photo.url);
					attachments.put(new JSONObject().put("type", "photo").put("photo", photo));
				} else if (attachment.geo != null) {
					JSONObject geo = new JSONObject();
					geo.put("coordinates", attachment.geo.latitude + " " + attachment.geo.longitude);
					if (attachment.geo.place != null) {
						geo.put("place", new JSONObject().put("title", attachment.geo.place.name));
					}
					json.put("geo", geo);
				}
			}
			json.put("attachments", attachments);
		}
		if (message.forwarded != null) {
			JSONArray forwarded = new JSONArray();
			for (Conversation item : (List<Conversation>) message.forwarded) {
				forwarded.put(toJson(item));
			}
			json.put("fwd_messages", forwarded);
		}
		return json;
	}
}
