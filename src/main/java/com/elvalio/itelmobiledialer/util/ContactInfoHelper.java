package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.InputStream;

/**
 * Looks numbers up in the address book: name, photo and photo URI. Every lookup gives null when
 * the number matches no contact or contacts cannot be read.
 */
public class ContactInfoHelper {

	/**
	 * A contact data row opened from the address book (the app's call and IM entries).
	 */
	public static class ContactData {
		public Uri uri;
		public String mimeType;
		public String number;
		public String summary;
		public String details;
		public String displayName;
	}

	/**
	 * The name from the service's contact map (numbers kept as digits only), else from the
	 * address book.
	 */
	public static String getContactName(Context context, String number) {
		if (number == null || number.length() == 0) {
			return null;
		}
		ContactMap<String, String> contacts = DialerService.contactMap;
		if (contacts != null) {
			String name = contacts.get(number.replaceAll("\\D", ""));
			if (name != null) {
				return name;
			}
		}
		return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	private static String lookup(Context context, String number, String column) {
		if (number == null || number.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			// no READ_CONTACTS permission or no contacts provider
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		String photoUri = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
		return photoUri == null ? null : Uri.parse(photoUri);
	}

	public static Bitmap getContactBitmap(Context context, String number) {
		String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
		if (id == null) {
			return null;
		}
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		try {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap getContactPhoto(Context context, String number) {
		return getContactBitmap(context, number);
	}

	/**
	 * The centre square of the image, as notifications show large icons square; null stays null.
	 */
	public static Bitmap processContactImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		int size = Math.min(image.getWidth(), image.getHeight());
		if (size == 0) {
			return null;
		}
		return Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
	}

	/**
	 * Shows the picture at path (a content URI or file path) in the view, or the placeholder
	 * when there is none or it cannot be loaded.
	 */
	public static void loadContactPicture(Activity activity, String path, ImageView view, int placeholder) {
		if (path == null || path.length() == 0) {
			view.setImageResource(placeholder);
			return;
		}
		Uri uri = path.startsWith("/") ? Uri.fromFile(new java.io.File(path)) : Uri.parse(path);
		Glide.with(activity).load(uri).placeholder(placeholder).error(placeholder).into(view);
	}
}
