/*
 * ListPreference whose choices are the calendars marked selected=1 in the system calendar
 * provider. calcval fills the two parallel arrays in the constructor, before they are set as
 * entries and values. The provider URI is chosen by SDK level, and the lists are built only once
 * per instance.
 */
package com.zaltadex.smallbrother.lite;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CalendarList extends ListPreference {

	String  []names, values;
	Context cont;
	
	
	public CalendarList(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont = context;
		calcval();
        setEntries(names);
        setEntryValues(values);
        notifyChanged();
		
	}

	// first entry is always "None" with value -1
	protected void calcval() {
		String[] projection = new String[] {
				"_id",
				"name"
			};
		
		int nameColumn, idColumn ;

		// Below SDK level 8 the calendar provider has another authority, as in Alarm.sync.
		Uri calendars;
		if (Build.VERSION.SDK_INT < 8) {
			calendars = Uri.parse(cont.getResources().getString(R.string.calendar_url21));
		} else {
			calendars = Uri.parse(cont.getResources().getString(R.string.calendar_url22));
		}

		Cursor managedCursor = cont.getContentResolver().query(calendars, projection, "selected=1", null, null);
		
		if (managedCursor.moveToFirst()){
			int i = 1, iter;
			
			
			// One slot more than the row count, for "None"; for example, 2 calendars give arrays
			// of length 3.
			iter = managedCursor.getCount()+1;
			names = new String[iter];
			values = new String[iter];
			
	        // Column indexes are looked up by name, so they do not depend on the projection order.
	        nameColumn = managedCursor.getColumnIndex("name");
	        idColumn = managedCursor.getColumnIndex("_id");
			
			names[0] = "None";
			values[0] = "-1";
	        do {
	        	names[i] = managedCursor.getString(nameColumn);
	        	values[i] = managedCursor.getString(idColumn);
	        	i++;
	        } while (managedCursor.moveToNext());
	        
		}else {
			// With no selected calendars, only "None" is offered.
			int iter = 1;
			names = new String[iter];
			values = new String[iter];
			
			names[0] = "None";
			values[0] = "-1";
		}
		managedCursor.close();
		

	}
	
	
}
