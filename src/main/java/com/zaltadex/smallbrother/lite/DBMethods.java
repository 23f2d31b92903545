/*
 * Performs per-record actions on rows of the app's content provider, addressed by _id under
 * DBAdapter.CONTENT_URI. It can delete a record together with its attached file, its MediaStore
 * entry and its linked calendar event, build share, view and contact intents for a record, and
 * reschedule the single wake-up alarm to the earliest pending date. Each public entry point stores
 * the record id, and often its type and file path, in fields that the private helpers read later,
 * so deleteItem must run before deletenote or deleteonlynote. Both delete paths end with
 * resetAlarm and then the optional CallBack with true; a cancelled dialog or a missing row calls
 * neither.
 */
package com.zaltadex.smallbrother.lite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fields id, _type, filepath and sync_url are overwritten by every entry point, and the dialog
 * buttons read them only when clicked, so an interleaved second request on the same instance makes
 * the dialog act on the latest id.
 */
public class DBMethods {
	
	private Context cont;
	private int id;
	private int _type;
	/**
	 * Notified with true after a delete completes; while null, deletes finish without notice.
	 */
	CallBack mcallback=null;
	
	/**
	 * Column 12 of the record, which delcal uses as the calendar event id; a negative value means
	 * there is no event to delete.
	 */
	private int sync_url;
	
	/**
	 * Column 13 path, read in deleteItem and used later by deletenote for types 2 and 3 without
	 * being read again.
	 */
	private String filepath="";
	/**
	 * Cached platform API level, which delcal checks to choose between two calendar URIs.
	 */
	private int SDK = 0;
	
	/**
	 * Receives the outcome of a delete; both delete helpers only ever pass true.
	 */
	public interface CallBack{
		void OnFinish(boolean result);
	}
	public void setCallBack(CallBack l){
		this.mcallback=l;
	}
	
	public DBMethods(Context _cont){
		this.cont=_cont;
		this.SDK = Build.VERSION.SDK_INT;
	}

	public void deleteItem(int _id){
		this.id=_id;
		
		SharedPreferences prefs = 
		        PreferenceManager.getDefaultSharedPreferences(cont);
		// 0 shows the dialog, 1 deletes the record and its file, and any other value deletes only
		// the record; a non-numeric stored value makes parseInt throw.
		final int dontshow = Integer.parseInt(prefs.getString("DONTSHOW", "0"));
		
		ContentResolver cr = this.cont.getContentResolver();		
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI, String.valueOf(id));
		Cursor _c = cr.query(uri, null, null, null, null);
		// Types 5 and above carry a file, and types 2 and 3 carry one only when column 13 is
		// non-null; all other cases go straight to deleteonlynote. Example: type 3 with a path and
		// DONTSHOW "2" reaches deleteonlynote, so the file stays on disk.
		if(_c.moveToFirst()){
			this._type=_c.getInt(1);
			this.filepath=_c.getString(13);
			this.sync_url=_c.getInt(12);
			_c.close();
			if(this._type>=5){
				if(dontshow==0)	showDeleteAlert(prefs);
				else if(dontshow==1)deletenote();
				else deleteonlynote();
			}
			else if((this._type==2) || (this._type==3)){
				if(filepath==null) deleteonlynote();
				else{
					if(dontshow==0)	showDeleteAlert(prefs);
					else if(dontshow==1)deletenote();
					else deleteonlynote();
				}
			}
			else deleteonlynote();

		}
		else _c.close();
	}
	
	/**
	 * Asks whether the attached file should be deleted too. OK deletes the record and its file,
	 * the neutral button deletes only the record, and cancel leaves everything in place. If the
	 * checkbox is ticked, the choice is saved to DONTSHOW as "1" or "2", so deleteItem skips the
	 * dialog next time.
	 */
	private void showDeleteAlert(final SharedPreferences prefs){
		LayoutInflater li_del = (LayoutInflater) cont
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View _del = li_del.inflate(R.layout.delete_dialog, null);
		final CheckBox cb = (CheckBox)_del.findViewById(R.id.checkbox);
		
		AlertDialog.Builder builderdel = new AlertDialog.Builder(cont);
		builderdel.setView(cb)
				.setMessage(cont.getResources().getString(R.string.dialog_delete_file))
				.setCancelable(true)
				.setPositiveButton(cont.getResources().getString(R.string.but_ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(cb.isChecked()){
									SharedPreferences.Editor ed = prefs.edit();
									ed.putString("DONTSHOW", "1");
									// commit writes synchronously, so the preference is stored
									// before the delete starts.
									ed.commit();
								}								
								deletenote();								
							}						
								})
				.setNeutralButton(R.string.but_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(cb.isChecked()){
							SharedPreferences.Editor ed = prefs.edit();
							ed.putString("DONTSHOW", "2");
							ed.commit();
						}									
						deleteonlynote();					
					}		
			})
				.setNegativeButton(cont.getResources().getString(R.string.but_cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
								});
		
		AlertDialog alert = builderdel.create();
		alert.show();	
	}
	
	/**
	 * Queries the record again to learn its type, removes the attached file, then deletes the row,
	 * reschedules the alarm and reports to the callback. The calendar event is removed first,
	 * while sync_url still holds this record's value.
	 */
	private void deletenote(){	
		delcal();
		
		ContentResolver cr = this.cont.getContentResolver();		
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI,
		String.valueOf(this.id));
		
		Cursor _c = cr.query(uri, null, null, null, null);
		if(_c.moveToFirst()){
			int te_type=_c.getInt(1);
			if(te_type>=5){						
			
				// Column 5 holds the media path. A null path makes new File throw
				// NullPointerException, which the catch below reports with the no-SD toast, and
				// the row is still deleted afterwards.
				String _s = _c.getString(5);
				try {
					File f = new File(_s);
					if(f.exists()){
						if(f.isFile()){
							try{
								f.delete();
							}
							catch(SecurityException e){
								Toast.makeText(this.cont, "Security aborted deleting", Toast.LENGTH_SHORT).show();
							}
						}
					}
										
					// The MediaStore entry is matched by its DATA path and removed so the media
					// tables stop listing the file; type 8 has no case here and only loses the
					// file itself.
					switch(te_type){
						case 5:{
							cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Images.Media.DATA+" = ?",
									new String[]{_s});
					    		break;
					    		}
					    case 6:{
					    	cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					    			MediaStore.Audio.Media.DATA+" = ?",
									new String[]{_s});
					    	break;
					    	}
					    case 7:{
					    	cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					    			MediaStore.Video.Media.DATA+" = ?",
									new String[]{_s});
					    	break;
					    	}
				}							
					
				}
				catch(NullPointerException e){
					Toast.makeText(cont, R.string.toast_no_sd, Toast.LENGTH_SHORT).show();
				}
				catch(UnsupportedOperationException e){
					Toast.makeText(cont, R.string.toast_no_sd, Toast.LENGTH_SHORT).show();
				}					
			}
			
			else if( (te_type==2) || (te_type==3) ){
				// Reads the filepath field set by deleteItem rather than the cursor, so this
				// branch depends on deleteItem having run for the same id.
				if(this.filepath!=null)
				{
					File f = new File(this.filepath);
					if(f.exists()){
						if(f.isFile()){
							try{
							f.delete();
							}
							catch(SecurityException e){
								Toast.makeText(this.cont, "Security aborted deleting", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
			// The row is deleted only when the second query found it; the alarm reset and the
			// callback below run in either case.
			cr.delete(uri, null, null);
		}
		
		_c.close();
		// The deleted row may have held the earliest pending date, so the alarm is recomputed from
		// the rows that remain.
		resetAlarm();
		
		if(mcallback!=null){		
			mcallback.OnFinish(true);
		}
	}

	/**
	 * Deletes the linked calendar event and the row, but leaves any attached file and its
	 * MediaStore entry in place.
	 */
	private void deleteonlynote(){
		delcal();					
		ContentResolver cr = this.cont.getContentResolver();		
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI,
		String.valueOf(id));		
		cr.delete(uri, null, null);
		
		resetAlarm();
		
		if(mcallback!=null){
			mcallback.OnFinish(true);
		}		
	}	
	
	/**
	 * Removes the calendar event whose id was stored in column 12, but only when that id is
	 * non-negative and the CALLIST preference is non-negative. The preference value is not used in
	 * the URI.
	 */
	private void delcal(){
		if(this.sync_url>=0){
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
    		final int _id_res = Integer.parseInt(prefs.getString("CALLIST", "-1"));
    		if(_id_res>=0){
    			Uri eventsUri;
    			// API levels below 8 use one calendar URI resource and later levels use another;
    			// the event id is appended to whichever one applies.
    			if (SDK < 8){
    				eventsUri = Uri.parse(cont.getResources().getString(R.string.calendar_add_url21));
    			}
    			else{
    				eventsUri = Uri.parse(cont.getResources().getString(R.string.calendar_add_url22));
    			}
    			Uri del_eventUri = Uri.withAppendedPath(eventsUri, String.valueOf(this.sync_url));
    	        cont.getContentResolver().delete(del_eventUri, null, null);
    		}
		}
	}
	
	/**
	 * Schedules one RTC_WAKEUP broadcast at the earliest pending date returned by getlast. The
	 * PendingIntent uses request code 0 and the same action every time, so it matches the earlier
	 * one and the new set replaces the previous alarm. Returns false, and leaves any existing
	 * alarm untouched, when no pending date exists.
	 */
	public boolean resetAlarm(){
		final String ALARM_ACTION = "com.zaltadex.smallbrother.lite.alarm.ALARM";
		long _set=this.getlast();
		if(_set>0){
			// set alarm
			Intent intentToFire = new Intent(ALARM_ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this.cont, 0, intentToFire, 0);
			AlarmManager alarm = (AlarmManager) this.cont.getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, _set, pendingIntent);
			return true;
		}
		else return false;		
	}
	
	/**
	 * Returns the smallest date2 among rows with mark = 0 and a non-null date2, or 0 when there
	 * are none. date2 is read as a string and parsed as epoch milliseconds, so a non-numeric value
	 * throws NumberFormatException.
	 */
	private long getlast(){
		long t=0;

		ContentResolver cr = this.cont.getContentResolver();
		
		Cursor c = cr.query(DBAdapter.CONTENT_URI, new String[]{"date2"},			    					
						    		"mark = 0 AND date2 IS NOT NULL ",
							    	null,
						    		"date2 ASC");
		if (c.moveToFirst()){
			String s = c.getString(0);
			t=Long.parseLong(s);
		}
		c.close();
		
		return t;
	}
	
	private SimpleDateFormat formatter;
	
	/**
	 * Builds formatter from the system date format, or from dd.MM.yy when that setting is null or
	 * empty, and adds a time part chosen by the 24-hour setting. Example: dd.MM.yy becomes
	 * "dd.MM.yy HH:mm" in 24-hour mode and "dd.MM.yy hh:mm a" otherwise. A pattern that
	 * SimpleDateFormat rejects is passed through DateFormatterFix.reformat and applied once more;
	 * a second rejection propagates.
	 */
	private void makeformatter(){
		formatter=new SimpleDateFormat();
		String datepattern="dd.MM.yy";
		try{
			String temp_date=Settings.System.getString(cont.getContentResolver(), Settings.System.DATE_FORMAT);
			if((temp_date!=null) && (!temp_date.equalsIgnoreCase("")))datepattern=temp_date;
		}
		catch(NullPointerException e){}
		if(DateFormat.is24HourFormat(cont)){
			datepattern+=" HH:mm";
		}
		else datepattern+=" hh:mm a";
		
		try{
			formatter.applyPattern(datepattern);
		}catch(IllegalArgumentException e){
			datepattern=DateFormatterFix.reformat(datepattern);
			formatter.applyPattern(datepattern);			
		}			
	}
	
	//share notes
	public Intent getShareIntent(int _id, String msg_text){
		this.id=_id;
		Intent i = null;
		
		Cursor cur = cont.getContentResolver().query(DBAdapter.CONTENT_URI, null, "_id = "+this.id, null, null);
		String _title = "";
		if (cur.moveToFirst()){
    		this._type=cur.getInt(1);
    		
    		i = new Intent(android.content.Intent.ACTION_SEND);
    		
    		makeformatter();
		
			// Column 3 must hold epoch milliseconds as a numeric string; a null or non-numeric
			// value throws here.
			String _calldate=formatter.format(new Date(Long.parseLong(cur.getString(3))));
			
			switch(this._type){
    		case 1:{
    			_title=(cont.getResources().getString(R.string.alarm_title1)+" "+_calldate);
    			break;
			}
    		case 2:{
    			_title=(cont.getResources().getString(R.string.alarm_title2)+" "+_calldate);
    			break;
			}
    		case 3:{
    			_title=(cont.getResources().getString(R.string.alarm_title3)+" "+_calldate);
    			break;
			}
    		case 4:{
    			_title=(cont.getResources().getString(R.string.alarm_title4)+" "+_calldate);
    			break;
			}
    		case 5:{
    			_title=(cont.getResources().getString(R.string.alarm_title5)+" "+_calldate);
    			break;
			}
    		case 6:{
    			_title=(cont.getResources().getString(R.string.alarm_title6)+" "+_calldate);
    			break;
			}
    		case 7:{
    			_title=(cont.getResources().getString(R.string.alarm_title7)+" "+_calldate);
    			break;
			}
    		case 8:{
    			_title=(cont.getResources().getString(R.string.alarm_title8)+" "+_calldate);
    			break;
			}
    		// Types outside 1 to 8 get an empty subject.
    		default:
    			_title="";
    		
    		}
    		
    		i.putExtra(android.content.Intent.EXTRA_SUBJECT, _title);
    		    					
    		// A caller-supplied msg_text takes precedence over the stored text in column 8.
    		if(msg_text==null) if(!cur.isNull(8))  msg_text=cur.getString(8);
    		
			if(msg_text!=null){
    			i.putExtra(android.content.Intent.EXTRA_TEXT, msg_text);
    		}
			
			String mediaId;
			
			switch(this._type){
    		case 2:{
    			this.filepath=cur.getString(13);
    			if(this.filepath!=null){
    				File f = new File(this.filepath);
    				if(f.exists()){
    					if(f.isFile()){
    						i.setType("audio/*");
    						i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
						}
    				}
    			}	    			
    			break;
			}
    		case 3:{
    			this.filepath=cur.getString(13);
    			if(this.filepath!=null){
    				File f = new File(this.filepath);
    				if(f.exists()){
    					if(f.isFile()){
    						i.setType("audio/*");
    						i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
						}
    				}
    			}	    			
    			break;
			}
    		case 5:{
    			mediaId=getMediaId(cur.getString(5), this._type);
    			if(mediaId!=null){
    				i.setType("image/*");
    				Uri s = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
    				i.putExtra(android.content.Intent.EXTRA_STREAM,s);
    			}
    			break;
    		}
    		case 6:{
    			mediaId=getMediaId(cur.getString(5), this._type);
    			if(mediaId!=null){
    				i.setType("audio/*");
    				Uri s = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
    				i.putExtra(android.content.Intent.EXTRA_STREAM,s);
    			}
    			break;
    		}
    		case 7:{
    			mediaId=getMediaId(cur.getString(5), this._type);
    			if(mediaId!=null){
    				i.setType("video/*");
    				Uri s = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
    				i.putExtra(android.content.Intent.EXTRA_STREAM,s);
    			}
    			break;
    		}
			}
			// Applied last so a type set by an attachment above is kept; a share without a usable
			// file goes out as plain text.
			if(i.getType()==null) i.setType("text/plain");
		}
		cur.close();
		return i;
	}
	
	/**
	 * Looks up the MediaStore _ID whose DATA column equals su, in the table for type 5 (images), 6
	 * (audio) or 7 (video). Returns null for a null path, any other type, no matching row, or a
	 * null cursor.
	 */
	private String getMediaId(String su, int _type){
		String s=null;
		switch(_type){
		case 5:{ 
			if(su!=null){
				Cursor media = null;
				boolean found=false;
				try{
					media=cont.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID},			    					
							    		MediaStore.Images.Media.DATA+" = ?",
								    	new String[]{su},
							    		null);
					// A null cursor makes moveToFirst throw. The catch leaves found false, so
					// the result stays null.
					found=media.moveToFirst();
				}catch(NullPointerException e){}
				
				// The cursor is closed here when nothing matched, or below once its id has been
				// read.
				if (!found && media!=null) media.close();
				if (found){
					s=String.valueOf(media.getLong(0));
					media.close();
				}
			}
    			break;
		}
		case 6:{
			if(su!=null){
				Cursor media = null;
				boolean found=false;
				try{
					media=cont.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},			    					
							    		MediaStore.Audio.Media.DATA+" = ?",
								    	new String[]{su},
							    		null);
					found=media.moveToFirst();
				}catch(NullPointerException e){}
				
				if (!found && media!=null) media.close();
				if (found){
					s=String.valueOf(media.getLong(0));
					media.close();
				}
			}
    			break;
		}
		case 7:{
			if(su!=null){
				Cursor media = null;
				boolean found=false;
				try{
					media=cont.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},			    					
							    		MediaStore.Video.Media.DATA+" = ?",
								    	new String[]{su},
							    		null);
					found=media.moveToFirst();
				}catch(NullPointerException e){}
				
				if (!found && media!=null) media.close();
				if (found){
					s=String.valueOf(media.getLong(0));
					media.close();
				}
			}
    			break;
		}
		}
		
		return s;
	}
	
	public Intent getFileView(int _id){
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		this.id=_id;
		String path="";
		ContentResolver cr = this.cont.getContentResolver();		
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI,
		String.valueOf(this.id));
		Cursor _c = cr.query(uri, null, null, null, null);
		if (_c.moveToFirst())
		{
			this._type=_c.getInt(1);
			String su = _c.getString(5);
			_c.close();
			
			// Returns before any File is built, because new File(null) would throw.
			if(su==null) return null;
			
			if(this._type==5){
				// Consulted only after the MediaStore lookup fails, as a fallback for files the
				// store does not list.
				File f_temp = new File(su);//if deleted
				
				Cursor media = null;
				boolean found=false;
				try{
					 media=cont.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID},			    					
							    		MediaStore.Images.Media.DATA+" = ?",
								    	new String[]{su},
							    		null);
					found=media.moveToFirst();
				}catch(NullPointerException e){}
				
				if (!found && media!=null) media.close();
				if (found){
					path=String.valueOf(media.getLong(0));
					media.close();
					
					i = new Intent(android.content.Intent.ACTION_VIEW);					
					Uri s2 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
					i.setDataAndType(s2, "image/*");
					return i;
				}
				else if (f_temp.exists()){
						if(f_temp.isFile()){													
							i = new Intent(android.content.Intent.ACTION_VIEW);
							File f = new File(su);
							if(f.exists()){
	    							if(f.isFile()){
	    								Uri u = Uri.fromFile(f);
	    								i.setDataAndType( u,"image/*");
	    								return i;
									}
							}								
						}
					}
					else{
						Toast.makeText(cont, R.string.toast_no_sd, Toast.LENGTH_SHORT).show();
						}
				}
				
				if(this._type==6){
					File f_temp = new File(su);//if deleted
					
					Cursor media = null;
					boolean found=false;
					try{
						media=cont.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},			    					
								    		MediaStore.Audio.Media.DATA+" = ?",
									    	new String[]{su},
								    		null);
						found=media.moveToFirst();
					}catch(NullPointerException e){}
					
					if (!found && media!=null) media.close();
					if (found){
						path=String.valueOf(media.getLong(0));
						media.close();
						
						i = new Intent(android.content.Intent.ACTION_VIEW);
						Uri s2 = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
						i.setDataAndType(s2, "audio/*");
						return i;
					}
					else if (f_temp.exists()){
							if(f_temp.isFile()){
							i = new Intent(android.content.Intent.ACTION_VIEW);
							File f = new File(su);
							if(f.exists()){
	    							if(f.isFile()){
	    								Uri u = Uri.fromFile(f);
	    								i.setDataAndType( u,"audio/*");
								return i;
								}
							}								
						}
						}
					else Toast.makeText(cont, R.string.toast_no_sd, Toast.LENGTH_SHORT).show();			
			}		
				if(this._type==7){
					File f_temp = new File(su);//if deleted
					
					Cursor media = null;
					boolean found=false;
					try{
						media=cont.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},			    					
								    		MediaStore.Video.Media.DATA+" = ?",
									    	new String[]{su},
								    		null);
						found=media.moveToFirst();
					}catch(NullPointerException e){}
					
					if (!found && media!=null) media.close();
					if (found){
							path=String.valueOf(media.getLong(0));
							media.close();
							
							i = new Intent(android.content.Intent.ACTION_VIEW);
														
							Uri s2 = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
							i.setDataAndType(s2, "video/*");
							return i;
						}
						else if (f_temp.exists()){
								if(f_temp.isFile()){
								i = new Intent(android.content.Intent.ACTION_VIEW);
								File f = new File(su);
								if(f.exists()){
		    							if(f.isFile()){
		    								Uri u = Uri.fromFile(f);
		    								i.setDataAndType( u,"video/*");
									return i;
									}
								}								
							}
							}
					else Toast.makeText(cont, R.string.toast_no_sd, Toast.LENGTH_SHORT).show();			
			}
				// Type 8 has no MediaStore lookup, so a missing file returns null without any
				// toast.
				if(this._type==8){
					
					i = new Intent(android.content.Intent.ACTION_VIEW);
					path=su;
					File f = new File(path);
					if(f.exists()){
						if(f.isFile()){
							Uri u = Uri.fromFile(f);
							i.setDataAndType( u,"*/*");
							return i;
						}
					}								
				}
		}
		else _c.close();
		
		return null;
	}

	/**
	 * Looks up a contact for the phone number in column 4 through the phone filter URI. A match
	 * yields an ACTION_VIEW intent for that contact; no match yields an ACTION_INSERT intent with
	 * the number filled in. Returns null when the row is missing or its number is null.
	 */
	public Intent getCallerIntent(int _id){
		this.id=_id;
		
		ContentResolver cr = this.cont.getContentResolver();		
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI,
		String.valueOf(id));
		Cursor _c = cr.query(uri, null, null, null, null);
		if(_c.moveToFirst()){
		    String phoneNumber = _c.getString(4);
		    
		    _c.close();

		    if(phoneNumber==null) return null;

		    Uri uri2 = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, 
		    		Uri.encode(phoneNumber));
		    // When several contacts share the number, only the first row returned is used.
		    Cursor contact = this.cont.getContentResolver().query(uri2, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null);
		    if(!contact.moveToFirst()){
		    	contact.close();
		    	Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
		    	intent.setData(ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

		    	return intent; 
		    }
		    else{
			    String _contId=Integer.toString(contact.getInt(0));
			    contact.close();
			    if(_contId!=null){
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    Uri s2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(_contId));
				    intent.setData(s2);
				    return intent;
	
			    }			    	
		    }
		
		}
		else _c.close();
		
		return null;
	}
}
