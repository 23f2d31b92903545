package com.zaltadex.smallbrother.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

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
}
