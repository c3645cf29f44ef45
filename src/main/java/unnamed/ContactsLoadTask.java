/*
 * Background task that reads the device contacts in localized name order and turns each one with a
 * name into a CONTACT row. Each row carries the first phone, a rounded small photo and a scaled
 * large photo, and the user id and name found through the adapter's id map and friends model. Rows
 * are published in chunks of 30, and on the UI thread addContacts appends them through
 * adapter.addContact and refreshes the list once per chunk.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ContactsLoadTask extends AsyncTask {
    final ContactsAdapter adapter;

    ContactsLoadTask(ContactsAdapter adapter) {
        super();
        this.adapter = adapter;
    }
        
    /**
     * Tries the contact's photo stream first and falls back to the data row given by photoId. It
     * returns null when neither yields bytes that decode to a bitmap.
     */
    private Bitmap loadPhoto(ContentResolver resolver, long contactId, long photoId) {
        InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        Bitmap bitmap = null;
        if (photoStream != null) {
            bitmap = BitmapFactory.decodeStream(photoStream);
            CursorUtils.closeQuietly(photoStream);
        } else {
        	// Fall back to reading the raw photo bytes from the photo data row.
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
            Cursor photoCursor = resolver.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId), projection, null, null, null);
            byte[] photoBytes = null;
            try {
                // Any failure while reading the blob is logged and leaves the bytes null, so the
                // contact is shown without a photo.
                if (photoCursor.moveToFirst())
                    photoBytes = photoCursor.getBlob(0);
            } catch (Throwable e) {
                Log.e("ContactsListAdapter", "Failed to load photo bytes!", e);
            } finally {
                CursorUtils.close(photoCursor);
            }
            if (photoBytes != null) {
                bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            }
        }
        return bitmap;
    }

    /**
     * Returns the first non-empty number among the contact's phone rows, or null when there is
     * none.
     */
    private String loadPhone(ContentResolver resolver, long contactId) {
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
        String filter = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] args = new String[] { String.valueOf(contactId) };
        Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, filter, args, null);
        try {
            while (phonesCursor.moveToNext()) {
                String phone = phonesCursor.getString(0);
                if (phone.length() > 0)
                	return phone;
            }
        } finally {
            CursorUtils.close(phonesCursor);
        }
        return null;
    }

    protected Void loadContacts(Void[] args) {
        List<ContactListItem> chunk = null;

        // The id map must be filled before the loop, because every contact's link is looked up in
        // it.
        if (!this.adapter.idMap.isLoaded()) {
            this.adapter.idMap.load(MessengerApp.getInstance().getDatabase());
        }

        ContentResolver contentResolver = this.adapter.inflater.getContext().getContentResolver();
        String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.HAS_PHONE_NUMBER};
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, sortOrder);
        try {
        	chunk = new ArrayList();
        	// Photo sizes follow the placeholder: a 48 px wide placeholder gives 48 px thumbnails
        	// and 96 px large photos.
        	int avatarSize = this.adapter.photoLoader.getPlaceholder().photo.getWidth();
        	int largeAvatarSize = avatarSize * 2;
        	while (cursor.moveToNext()) {
	            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            // Contacts without a name are skipped, because ContactListItem needs a first
	            // character.
	            if (displayName != null && displayName.length() != 0) {
	            	Long userId = this.adapter.idMap.get(contactId);
	                // A linked contact whose friend is not known yet keeps "", and getView fills
	                // in the name later.
	                String userName = "";
	                if (userId != null) {
	                	ListEntry entry = this.adapter.entrySource.getFriend(userId.longValue());
	                	if (entry != null) {
	                		userName = entry.getName();
	                	}
	                }
	                String phone = null;
	                boolean hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1;
	                if (hasPhone) {
	                	phone = this.loadPhone(contentResolver, contactId);
	                }
	
	                long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	                Bitmap largePhoto = null;
	                Bitmap smallPhoto = null;
	
	                Bitmap avatar = this.loadPhoto(contentResolver, contactId, photoId);
	                if (avatar != null) {
		                smallPhoto = ImageUtil.makeRoundedThumbnail(avatar, avatarSize);
		                largePhoto = ImageUtil.scaleBitmap(avatar, largeAvatarSize);
	                }
	                // A row that fails to build is logged and skipped, and the rest of the load
	                // continues.
	                try {
	                	chunk.add(new ContactListItem(ContactEntryKind.CONTACT,
	                			displayName, phone, smallPhoto, largePhoto, userName, userId));
	                } catch (Throwable e1) {
	                	Log.e("ContactsListAdapter", "Failed to create contact object!", e1);
		            }
	
	                // A full chunk is published and replaced by a new list, so the list handed to
	                // the UI thread is never changed again. For example, 65 contacts are published
	                // as 30, 30 and 5.
	                if (chunk.size() < 30) continue;
	
	                this.publishProgress(new List [] {chunk});
	                chunk = new ArrayList();
	            }
	        }
	        if (chunk.size() > 0) {
	            this.publishProgress(new List [] {chunk});
	        }
        } finally {
            CursorUtils.close(cursor);
        }
        return null;
    }

    /**
     * Runs on the UI thread, so adding rows and refreshing the list happen there.
     */
    protected void addContacts(List[] params) {
        Iterator iterator = params[0].iterator();
        ContactListItem item;
        while (iterator.hasNext()) {
            item = (ContactListItem)iterator.next();
            this.adapter.addContact(item);
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.loadContacts(((Void[]) params));
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // A load replaced by a newer one adds nothing more.
        if (!isCancelled())
            this.addContacts(((List[]) progress));
    }
}
