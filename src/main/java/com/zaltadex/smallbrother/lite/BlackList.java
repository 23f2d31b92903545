/*
 * Wraps the DBAdapter.BLACKLIST_URI provider to look up, add, remove and list blocked numbers.
 * Each lookup is an exact match on the number column with the value escaped by
 * DatabaseUtils.sqlEscapeString. Adding and removing show a Toast with the result, so the given
 * Context must be able to show one.
 */
package com.zaltadex.smallbrother.lite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.Toast;

public class BlackList {
	
	private Context cont;

	
	public BlackList(Context _cont){
		cont = _cont;
	}

	public boolean isin(String number){
		ContentResolver cr = cont.getContentResolver();
		// The value is quoted and escaped before it goes into the selection; a null number is
		// looked up as the text "null".
		Cursor c = cr.query(DBAdapter.BLACKLIST_URI, null, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number)), null, null);
		if (c.moveToFirst()) {
			c.close();
		
			return true;
		}else {
			c.close();
			return false;
		}
	}
	
	public boolean addNumber(String number, String name, byte[] photo){
		
		ContentResolver cr = cont.getContentResolver();
		Cursor c = cr.query(DBAdapter.BLACKLIST_URI, null, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number)), null, null);
		// A number already present is not inserted again, and false is returned.
		if (c.moveToFirst()) {
			c.close();
			Toast.makeText(cont, number + " is already in the black list", Toast.LENGTH_LONG).show();
			return false;
		}else {
			c.close();
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("name", name);
			values.put("photo", photo);
			cr.insert(DBAdapter.BLACKLIST_URI, values);
			Toast.makeText(cont, number + " added to the black list", Toast.LENGTH_LONG).show();
			return true;
		}
		
	}
	

	public boolean delNumber(String number){
		ContentResolver cr = cont.getContentResolver();
		Cursor c = cr.query(DBAdapter.BLACKLIST_URI, null, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number)), null, null);
		if (c.moveToFirst()) {
			// Takes column 0 of the full row as its id and deletes only the first matching row.
			int id = c.getInt(0);
			cr.delete(DBAdapter.BLACKLIST_URI, "_id=" + id, null);
			c.close();
			Toast.makeText(cont, number + " deleted from the black list", Toast.LENGTH_LONG).show();
			return true;
		}else {
			c.close();
			return false;
		}
		
	}
	
	public Cursor getValues(){
		ContentResolver cr = cont.getContentResolver();
		Cursor c = cr.query(DBAdapter.BLACKLIST_URI, null, null, null, null);
		// An empty table gives null, so callers must check for null. Otherwise the cursor is
		// positioned on the first row and the caller must close it.
		if (!c.moveToFirst()) {
			c.close();
			c = null;
		} 
		return c;
	}
	
}
