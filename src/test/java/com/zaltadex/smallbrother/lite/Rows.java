package com.zaltadex.smallbrother.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test data: rows written and read through the app's own provider. */
final class Rows {

	/** Inserts a log row from column/value pairs and returns its _id. */
	static int log(Object... pairs) {
		return (int) Long.parseLong(insert(DBAdapter.CONTENT_URI, pairs).getLastPathSegment());
	}

	static Uri insert(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v == null) cv.putNull((String) pairs[i]);
			else if (v instanceof byte[]) cv.put((String) pairs[i], (byte[]) v);
			else cv.put((String) pairs[i], v.toString());
		}
		return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
	}

	/** The log row with this _id, moved to its first row, or null. */
	static Cursor row(int id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(DBAdapter.CONTENT_URI, String.valueOf(id)), null, null, null, null);
		return c.moveToFirst() ? c : null;
	}

	static final List<Cursor> handedOut = new ArrayList<>();

	/** Serves the app's provider so that every cursor it hands out is kept, to see which stay open. */
	static void trackCursors() {
		handedOut.clear();
		Robolectric.setupContentProvider(Tracked.class, DBAdapter.AUTHORITY);
	}

	static List<Cursor> open() {
		List<Cursor> r = new ArrayList<>();
		for (Cursor c : handedOut) if (!c.isClosed()) r.add(c);
		return r;
	}

	public static class Tracked extends DBAdapter {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			handedOut.add(c);
			return c;
		}
	}
}
