/*
 * A contacts provider for tests, backed by an in-memory SQLite database, that Robolectric
 * registers under the contacts authority. Rows go in through the ContentResolver into insert():
 * raw contacts into one table and every other URI into the data table. Reads go through query(),
 * which serves contact summaries, phone rows, a contact's photo row and a data row by id from two
 * views over those tables. The hold latch, when a test sets it, pauses only the phone-number
 * query. Tests must call install() first, so that onCreate builds the tables before any insert or
 * query.
 */
package com.dormeto.vkmessenger;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;

/**
 * The host's part: the device's contacts store, which Robolectric does not have. It keeps raw
 * contacts and their data rows (name, phone, photo) as the contacts provider does, each raw contact
 * being one contact, and answers the provider's URIs the app reads. Tests write it through the
 * ContentResolver, as a contacts app on the device would.
 */
public class PhoneBook extends ContentProvider {

	/**
	 * Codes returned by URIS. RAW_CONTACTS and DATA are only written; query has no case for them
	 * and throws.
	 */
	private static final int RAW_CONTACTS = 1, DATA = 2, DATA_ID = 3, PHONES = 4, CONTACTS = 5, CONTACT_PHOTO = 6;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	/** While set, reading the phone numbers waits for it (or for the reader's interruption). */
	public static volatile CountDownLatch hold;

	/**
	 * Created in onCreate and held for the life of this provider instance; each provider starts
	 * with empty tables.
	 */
	private SQLiteDatabase db;

	/** Installs an empty contacts store on the device. */
	public static void install() {
		// Registers a new provider instance, whose onCreate builds a fresh in-memory database.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact as a contacts app does: a raw contact, then its name, phone and photo rows. */
	public static long add(ContentResolver resolver, String name, String phone, byte[] photo) {
		// The empty values reach insert(), which adds a null account_name so SQLite gets a column
		// to insert; the new row id is read back from the returned URI.
		long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		// One ContentValues is reused for all rows, so raw_contact_id stays set while only the
		// mimetype and payload change.
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, row);
		if (phone != null) {
			row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.NUMBER, phone);
			resolver.insert(ContactsContract.Data.CONTENT_URI, row);
		}
		if (photo != null) {
			// Phone.NUMBER and StructuredName.DISPLAY_NAME are both the data1 column, so this
			// clears whichever text the row still holds; the photo row keeps only data15.
			row.remove(Phone.NUMBER);
			row.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			row.put(Photo.PHOTO, photo);
			resolver.insert(ContactsContract.Data.CONTENT_URI, row);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data15 BLOB)");
		// contact_id simply repeats raw_contact_id, so each raw contact is its own contact.
		db.execSQL("CREATE VIEW view_data AS SELECT *, raw_contact_id AS contact_id FROM data");
		// Each summary column is computed from the contact's data rows: the name row's data1, the
		// photo row's _id (which data/# can fetch), and 1 or 0 for whether a phone row exists.
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
				+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM raw_contacts r");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any URI that is not raw_contacts, including one URIS does not match, lands in the data
		// table.
		String table = URIS.match(uri) == RAW_CONTACTS ? "raw_contacts" : "data";
		if (values.size() == 0) {
			values.putNull("account_name");
		}
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields an id of -1 in
		// the URI.
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		switch (URIS.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, args, null, null, sortOrder);
		case PHONES:
			try {
				if (hold != null) {
					// Blocks the querying thread until the test counts the latch down.
					hold.await();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on with the query instead of failing it.
				Thread.currentThread().interrupt();
			}
			return db.query("view_data", projection, where("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'", selection), args,
					null, null, sortOrder);
		case CONTACT_PHOTO:
			// Path segments are contacts, id, photo, so segment 1 is the contact id, matched
			// against contact_id.
			return db.query("view_data", projection, "mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = ?",
					new String[] {uri.getPathSegments().get(1)}, null, null, null);
		case DATA_ID:
			return db.query("view_data", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
		default:
			// Queries on raw_contacts and plain data also end here.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String own, String selection) {
		// The caller's selection is wrapped in parentheses, so an OR inside it cannot widen the
		// provider's own filter. Example: "a OR b" becomes "mimetype = '…' AND (a OR b)".
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
