/*
 * Maps each URI to one table with a UriMatcher and, for a single-row log URI, narrows the caller's
 * selection and arguments before the query, update or delete reaches SQLite. One SQLiteOpenHelper,
 * created in onCreate, is shared by every operation. The tables are created only when the database
 * file is new at version 1. Insert announces the new row's URI, while update and delete announce
 * the URI they were given.
 */
package com.zaltadex.smallbrother.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's content provider: the log, the contexts and the black list, each a table of one
 * SQLite database. CONTENT_URI/<id> addresses one log row. Every change is announced on the
 * changed URI.
 */
public class DBAdapter extends ContentProvider {

	public static final String AUTHORITY = "com.zaltadex.smallbrother.lite.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/log");
	public static final Uri CONTEXT_URI = Uri.parse("content://" + AUTHORITY + "/contexts");
	public static final Uri BLACKLIST_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");

	private static final int LOG = 1;
	private static final int LOG_ID = 2;
	private static final int CONTEXTS = 3;
	private static final int BLACKLIST = 4;
	/**
	 * The # pattern matches only a numeric segment, so log/7 is LOG_ID, while log/abc matches
	 * nothing and table() throws for it.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "log", LOG);
		matcher.addURI(AUTHORITY, "log/#", LOG_ID);
		matcher.addURI(AUTHORITY, "contexts", CONTEXTS);
		matcher.addURI(AUTHORITY, "blacklist", BLACKLIST);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Creating the helper opens nothing; the first getReadableDatabase or getWritableDatabase
		// call creates the file and runs onCreate below.
		helper = new SQLiteOpenHelper(getContext(), "smallbrother.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The screens read the log by column position, so this order is fixed. date and
				// date2 hold epoch milliseconds and sort as numbers.
				db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT,"
						+ " date INTEGER, number TEXT, message TEXT, photo BLOB, date2 INTEGER, note TEXT,"
						+ " mark INTEGER, duration INTEGER, type2 INTEGER, sync2 INTEGER DEFAULT -1, path TEXT)");
				db.execSQL("CREATE TABLE contexts (_id INTEGER PRIMARY KEY AUTOINCREMENT, context TEXT)");
				db.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, photo BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Both log URIs share the log table. Any other URI throws IllegalArgumentException before
	 * SQLite is touched.
	 */
	private String table(Uri uri) {
		switch (matcher.match(uri)) {
		case LOG:
		case LOG_ID:
			return "log";
		case CONTEXTS:
			return "contexts";
		case BLACKLIST:
			return "blacklist";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	// For CONTENT_URI/<id> the caller's selection is narrowed to that row.
	private String where(Uri uri, String selection) {
		// Example: log/7 with selection "type = ?" becomes "(type = ?) AND (_id = ?)"; with a null
		// or empty selection it is just "_id = ?".
		if (matcher.match(uri) != LOG_ID) return selection;
		return DatabaseUtils.concatenateWhere(selection, "_id = ?");
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (matcher.match(uri) != LOG_ID) return selectionArgs;
		// The id goes last so that it lines up with the _id placeholder that where() appended
		// last; in the example above the arguments ["2"] become ["2", "7"].
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row is not inserted, and then the returned and
		// announced URI ends in -1.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		// The change is announced even when n is 0, and on the URI as passed rather than on each
		// changed row.
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
