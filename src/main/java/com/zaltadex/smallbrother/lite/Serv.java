package com.zaltadex.smallbrother.lite;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Watches the phone's call log, SMS store and media store, and writes each new record as a row of
 * DBAdapter.CONTENT_URI. The highest _id logged per source is kept in the preferences; on the very
 * first start that is the highest there is, so older history is not imported.
 */
public class Serv extends Service {

	// Sources in this order: calls, SMS, images (type 5), audio (6), video (7).
	static final Uri[] SOURCES = {CallLog.Calls.CONTENT_URI, Uri.parse("content://sms"),
		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

	ContentResolver cr;
	SharedPreferences prefs;
	ContentObserver observer;
	BlackList bl;

	@Override
	public void onCreate() {
		super.onCreate();
		cr = getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bl = new BlackList(this);
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				for (int i = 0; i < SOURCES.length; i++) logNew(i);
			}
		};
		for (int i = 0; i < SOURCES.length; i++) {
			if (!prefs.contains("LAST_" + i)) prefs.edit().putLong("LAST_" + i, lastId(SOURCES[i])).commit();
			cr.registerContentObserver(SOURCES[i], true, observer);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cr.unregisterContentObserver(observer);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private long lastId(Uri uri) {
		long id = 0;
		final Cursor c = cr.query(uri, new String[] {"_id"}, null, null, "_id DESC");
		if (c == null) return id;
		if (c.moveToFirst()) id = c.getLong(0);
		c.close();
		return id;
	}

	private void logNew(int source) {
		long last = prefs.getLong("LAST_" + source, 0);
		final Cursor c = cr.query(SOURCES[source], null, "_id > ?", new String[] {String.valueOf(last)}, "_id ASC");
		if (c == null) return;
		while (c.moveToNext()) {
			last = c.getLong(c.getColumnIndex("_id"));
			final ContentValues cv;
			if (source == 0) cv = call(c);
			else if (source == 1) cv = sms(c);
			else cv = media(c, source + 3);
			if (cv != null) cr.insert(DBAdapter.CONTENT_URI, cv);
		}
		c.close();
		prefs.edit().putLong("LAST_" + source, last).commit();
	}

	private String get(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	// Received or missed calls are type 2, calls made type 3.
	private ContentValues call(Cursor c) {
		final String number = get(c, CallLog.Calls.NUMBER);
		if (bl.isin(number)) return null;
		final ContentValues cv = contact(number);
		cv.put("type", c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE ? 3 : 2);
		cv.put("date", c.getLong(c.getColumnIndex(CallLog.Calls.DATE)));
		cv.put("duration", c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)));
		return cv;
	}

	// Received SMS are type 1, sent ones type 4; drafts and others are not logged.
	private ContentValues sms(Cursor c) {
		final int kind = c.getInt(c.getColumnIndex("type"));
		final String number = get(c, "address");
		if ((kind != 1 && kind != 2) || bl.isin(number)) return null;
		final ContentValues cv = contact(number);
		cv.put("type", kind == 1 ? 1 : 4);
		cv.put("date", c.getLong(c.getColumnIndex("date")));
		cv.put("message", get(c, "body"));
		return cv;
	}

	// The media store dates its files in seconds; an image also gets a small picture of itself.
	private ContentValues media(Cursor c, int type) {
		final ContentValues cv = new ContentValues();
		final String path = get(c, MediaStore.MediaColumns.DATA);
		cv.put("type", type);
		cv.put("date", c.getLong(c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)) * 1000);
		cv.put("message", path);
		if (type == 5 && path != null) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 8;
			final Bitmap b = BitmapFactory.decodeFile(path, o);
			if (b != null) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				Bitmap.createScaledBitmap(b, 64, 64 * b.getHeight() / b.getWidth(), true).compress(Bitmap.CompressFormat.PNG, 100, out);
				cv.put("photo", out.toByteArray());
			}
		}
		return cv;
	}

	// The number with the contact's name and photo, where the contacts have that number.
	private ContentValues contact(String number) {
		final ContentValues cv = new ContentValues();
		cv.put("number", number);
		if (number == null || number.length() == 0) return cv;
		final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
		final Cursor c = cr.query(uri, new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
		if (c == null) return cv;
		if (c.moveToFirst()) {
			cv.put("name", c.getString(1));
			final InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)));
			if (in != null) {
				try {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					in.close();
					cv.put("photo", out.toByteArray());
				} catch (IOException e) {
				}
			}
		}
		c.close();
		return cv;
	}
}
