/*
 * Writes and prunes a contact card in the device address book. createContact queues a raw contact
 * insert followed by name, phone, website, email and, when the drawable decodes, photo rows, and
 * applies them as one batch so every data row links to the new raw contact. deleteContact finds
 * live raw contacts whose display name matches the contact_name string and deletes all but the one
 * with the highest id.
 */
package calrorel.spt.tvisbeta.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import calrorel.spt.tvisbeta.R;

/**
 * The app's own contact card in the address book.
 */
public class AddContact {

	public static void createContact(Context context, String name, String phone, String web, String mail, int drawable) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The null account type and name create a local contact that belongs to no sync account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		// Each data row's RAW_CONTACT_ID is filled from the result of operation 0, so the raw
		// contact insert must stay first in the list.
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_WORK).build());
		ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, web).withValue(Website.TYPE, Website.TYPE_WORK).build());
		ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, mail).withValue(Email.TYPE, Email.TYPE_WORK).build());
		// A resource that cannot be decoded gives null, and the contact is then saved without a
		// photo.
		Bitmap picture = BitmapFactory.decodeResource(context.getResources(), drawable);
		if (picture != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, out.toByteArray()).build());
		}
		try {
			// Failures are only logged; the method returns normally either way.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes older copies of the app's contact (left by an earlier install), keeping the newest.
	 */
	public static void deleteContact(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// Sorted by id descending so the newest raw contact comes first; DELETED=0 leaves out rows
		// already marked for removal.
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.DISPLAY_NAME_PRIMARY + "=? AND " + RawContacts.DELETED + "=0",
				new String[] { context.getString(R.string.contact_name) }, RawContacts._ID + " DESC");
		if (c == null)
			return;
		try {
			// moveToFirst steps over the first, newest row, and the loop deletes every later one;
			// with one match or none nothing is deleted.
			if (c.moveToFirst())
				while (c.moveToNext())
					resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, c.getLong(0)), null, null);
		} finally {
			// Closed even when a delete throws.
			c.close();
		}
	}

	private static ContentProviderOperation.Builder data(String mimeType) {
		// Back-reference 0 points at the raw contact insert at index 0 of the batch.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
