package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the phone's own records, which these machines lack: the call log, the SMS store,
 * the media store (images, audio, video), the contacts and the calendar. It is not those
 * providers: it keeps what is inserted in an in-memory SQLite database, one table per kind with
 * the columns the app reads, answers queries, updates and deletes on it for real and notifies
 * observers. The contacts answer the phone-number filter lookup and a contact's photo.
 */
public class PhoneData extends ContentProvider {

	// path under the authority, table, columns besides _id
	static final String[][] TABLES = {
		{"call_log/calls", "calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER"},
		{"sms", "sms", "address TEXT, date INTEGER, body TEXT, type INTEGER"},
		{"media/external/images/media", "images", "_data TEXT, date_added INTEGER"},
		{"media/external/audio/media", "audio", "_data TEXT, date_added INTEGER"},
		{"media/external/video/media", "video", "_data TEXT, date_added INTEGER"},
		{"com.android.contacts/data/phones", "phones", "contact_id INTEGER, display_name TEXT, number TEXT, data15 BLOB"},
		{"com.android.calendar/calendars", "calendars", "name TEXT, selected INTEGER"},
		{"com.android.calendar/events", "events", "calendar_id INTEGER, title TEXT, eventLocation TEXT,"
				+ " dtstart INTEGER, dtend INTEGER, eventStatus INTEGER, hasAlarm INTEGER, visibility INTEGER"},
	};

	SQLiteDatabase db;

	/** Registers one stand-in under each authority it serves. */
	public static PhoneData register() {
		PhoneData p = Robolectric.setupContentProvider(PhoneData.class, "call_log");
		for (String a : new String[] {"sms", "media", "com.android.contacts", "com.android.calendar"}) {
			ShadowContentResolver.registerProviderInternal(a, p);
		}
		return p;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String[] t : TABLES) {
			db.execSQL("CREATE TABLE " + t[1] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + t[2] + ")");
		}
		return true;
	}

	// Table, row selection and its argument for a URI: a number at the end names one row; the
	// contacts' phones/filter/<number> and contacts/<id>/photo pick rows of the phones table.
	private String[] target(Uri uri) {
		List<String> segs = uri.getPathSegments();
		String last = uri.getLastPathSegment();
		if (segs.contains("filter")) return new String[] {"phones", "number = ?", last};
		if ("photo".equals(last)) return new String[] {"phones", "contact_id = ?", segs.get(1)};
		String path = uri.getAuthority();
		String id = null;
		for (String s : segs) {
			if (s.matches("\\d+")) id = s;
			else path += "/" + s;
		}
		for (String[] t : TABLES) {
			if (t[0].equals(path)) return new String[] {t[1], id == null ? null : "_id = ?", id};
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private String where(String[] t, String selection) {
		return t[1] == null ? selection : DatabaseUtils.concatenateWhere(selection, t[1]);
	}

	private String[] args(String[] t, String[] selectionArgs) {
		return t[1] == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {t[2]});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri);
		return db.query(t[0], projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(target(uri)[0], null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = db.update(t[0], values, where(t, selection), args(t, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = db.delete(t[0], where(t, selection), args(t, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
