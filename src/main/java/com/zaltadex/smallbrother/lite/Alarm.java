/*
 * Lets the user edit one stored item, a call, message or file record chosen by the "_id" intent
 * extra. It loads the row, shows its picture or a type icon, its note, its reminder date and time
 * and its category, and writes changes back through the content resolver. Categories come from a
 * separate context table: populateSpinner fills the parallel arrays items and item_ids, which the
 * category dialog, onResume, sync and updateAlarm all index by item_id. The date and time dialogs
 * edit the mYear to mMinute fields, and null_date marks a cleared reminder so saving stores a null
 * date2 and skips calendar sync. Saving may push the reminder to a chosen calendar, then calls
 * dbm.resetAlarm and closes; onDestroy broadcasts a window-off action.
 */
package com.zaltadex.smallbrother.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alarm extends Activity {

	/**
	 * Display name: column 2 of the row, or column 4 when column 2 is null.
	 */
	String _name;
	/**
	 * Column 3 of the row, epoch milliseconds stored as text, reformatted with basepattern for the
	 * title.
	 */
	String _calldate;
	int _type;
	String _title=null;
	String _message;
	String _date2=null;
	String filepath=null;
	/**
	 * Calendar event id linked to this record, -1 when none; loaded from column 12 and replaced by
	 * the result of sync on save.
	 */
	int sync_url=-1;
	byte[] _b=null;
	BlueButton dat;
	BlueButton tim;
	BlueButton sp;
	int id;
	picView iv;
	EditText amessage;
	AlertDialog spinner;
	AlertDialog.Builder spinBuilder;
	ArrayAdapter<CharSequence> adapter;
	CharSequence[] items;
	/**
	 * Number of category rows, which is also the index of the trailing "new category" entry in
	 * items.
	 */
	int lastitem=0;
	Context context;
	Calendar time;
	SimpleDateFormat formatter;
	CheckBox cb_sync;
	Cursor data;
	DBMethods dbm;
	/**
	 * Database ids of the categories, index-aligned with items; it has no slot for the trailing
	 * "new category" entry.
	 */
	int[] item_ids;
	/**
	 * Index into items of the chosen category, or -1 for none.
	 */
	int item_id=-1;
	String datepattern;
	String basepattern;
	String timepattern;
	/**
	 * Set when the row has a reminder marker in column 9 but no reminder date in column 7.
	 */
	boolean no_date=false;
	boolean has_alarm=false;
	/**
	 * True while the date and time buttons show dashes; updateAlarm then writes a null date2 and
	 * skips calendar sync.
	 */
	boolean null_date=false;
	long default_time=0;
	private int SDK=0;
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	static final int SPINNER_DIALOG_ID = 2;
	ContentResolver cr;
	/**
	 * Written to the path column on save only when non-null.
	 */
	String path=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.alarm); 
	    context=this;
	    dbm=new DBMethods(this);
	    amessage=(EditText)findViewById(R.id.amessage);
	    SDK = Build.VERSION.SDK_INT;
	    cb_sync=(CheckBox)findViewById(R.id.calsync);
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    cb_sync.setChecked(prefs.getBoolean("AUTO_SYNC",true));
	    int cal_id=Integer.parseInt(prefs.getString("CALLIST", "-1"));
	    // Minutes from the preference become milliseconds here, e.g. 60 * 60 * 1000 = 3,600,000;
	    // the current time is added below.
	    default_time=prefs.getInt("DEFAULT_ALARM", 60)*60*1000; //default: one hour from now
	    // A CALLIST value below zero means no calendar is chosen, so sync starts unchecked
	    // whatever AUTO_SYNC says.
	    if (cal_id<0) cb_sync.setChecked(false);
	    cb_sync.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Re-reads the preference on each click, since a calendar may have been chosen in
				// ActionPrefs since onCreate; with none, the box is unchecked again and the
				// settings screen is opened.
				if (Integer.parseInt(prefs.getString("CALLIST", "-1"))<0) 
				{
					cb_sync.setChecked(false);
					Intent intent = new Intent(context, ActionPrefs.class);
					Toast.makeText(context, getResources().getString(R.string.toast_choose), Toast.LENGTH_LONG).show();
					startActivity(intent);	
				}
			}
	    });
	    
	  //date and time by locale start -------------------------------------------
	    formatter=new SimpleDateFormat();
		// Fallback pattern kept when the system DATE_FORMAT is null or empty.
		datepattern="dd.MM.yy";
		try {
			String temp_date = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
			if (temp_date!=null) {
				if (!temp_date.equalsIgnoreCase("")) datepattern=temp_date;
			}
		} catch (NullPointerException e){
			datepattern="dd.MM.yy";
		}
		if (DateFormat.is24HourFormat(context)) {
			timepattern="HH:mm";
		} else {
			timepattern="hh:mm a";
		}
		basepattern="dd.MM.yy HH:mm";
		// basepattern is only used for the title date; a pattern the formatter rejects is passed
		// through DateFormatterFix.reformat and applied again.
		try {
			formatter.applyPattern(basepattern);
		} catch (IllegalArgumentException e) {
			basepattern=DateFormatterFix.reformat(basepattern);
			formatter.applyPattern(basepattern);
		}
	  //date and time by locale end -------------------------------------------
		
	    time=Calendar.getInstance();
	    // Turns the offset into an absolute time, e.g. now 10:00 plus 60 minutes gives 11:00; this
	    // stays the reminder unless the row has its own date.
	    default_time+=time.getTimeInMillis();
		time.setTimeInMillis(default_time);

	    Intent intent = getIntent();
	    id=intent.getIntExtra("_id", 0);
	    cr=getContentResolver();
	    data=getContentResolver().query(DBAdapter.CONTEXT_URI, null, null, null, null);
	    // With an empty category table, two default categories are inserted and the table is
	    // queried again so the chooser has entries.
	    if (data.getCount()==0) {
	    	ContentValues cv = new ContentValues();	
			cv.put("context", getResources().getString(R.string.dialog_new_item_field_1));
	    	cr.insert(DBAdapter.CONTEXT_URI, cv);
	    	cv.clear();
	    	cv.put("context", getResources().getString(R.string.dialog_new_item_field_2));
	    	cr.insert(DBAdapter.CONTEXT_URI, cv);
	    	data.close();
	    	data=cr.query(DBAdapter.CONTEXT_URI, null, null, null, null);
	    }
	    // Must run before anything below reads items or item_ids.
	    populateSpinner(data);

	    //context init
	    sp = (BlueButton) findViewById(R.id.cat_spinner);
	    // item_id is still -1 at this point, so the button starts blank until the row's category
	    // is matched further down.
	    if (item_id!=-1) {
	    	sp.setText(items[item_id]);
	    } else {
	    	sp.setText(" ");
	    }
	    sp.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
				showDialog(SPINNER_DIALOG_ID);
			}
	    });
	    
	    // Columns are read by position: 1 type, 2 name, 3 call date, 4 number, 5 message, 6 image,
	    // 7 reminder date, 8 note, 9 reminder marker, 11 category id, 12 calendar event id, 13
	    // file path.
	    Cursor cur=cr.query(DBAdapter.CONTENT_URI, null, "_id = "+ id, null, null);
	    iv=(picView)findViewById(R.id.wiii);
	    iv.noBorder();
	    if (cur.moveToFirst()) {
		    if (!cur.isNull(12)) {
		    	sync_url=cur.getInt(12);
		    }
	    	if (cur.getString(2)!=null) {
	    		_name=cur.getString(2);
	    	} else {
	    		_name=cur.getString(4);
	    	}
	    	if (!cur.isNull(13)) {
	    		filepath=cur.getString(13);
	    	}
	    	_calldate=cur.getString(3);
		    _calldate=formatter.format(new Date(Long.parseLong(_calldate)));
		    _type=cur.getInt(1);
		    // Only types 1 and 4 take a message from column 5.
		    if (_type==1 || _type==4) {
		    	_message=cur.getString(5);
		    }
		    // Types 1 to 8 each get their own title resource followed by the formatted call date;
		    // any other type gets an empty title.
		    switch (_type) {
		    case 1:
		    	_title=getResources().getString(R.string.alarm_title1)+" "+_calldate;
		    	break;
		    case 2:
		    	_title=getResources().getString(R.string.alarm_title2)+" "+_calldate;
		    	break;
		    case 3:
		    	_title=getResources().getString(R.string.alarm_title3)+" "+_calldate;
		    	break;
		    case 4:
		    	_title=getResources().getString(R.string.alarm_title4)+" "+_calldate;
		    	break;
		    case 5:
		    	_title=getResources().getString(R.string.alarm_title5)+" "+_calldate;
		    	break;
		    case 6:
		    	_title=getResources().getString(R.string.alarm_title6)+" "+_calldate;
		    	break;
		    case 7:
		    	_title=getResources().getString(R.string.alarm_title7)+" "+_calldate;
		    	break;
		    case 8:
		    	_title=getResources().getString(R.string.alarm_title8)+" "+_calldate;
		    	break;
		    default:
		    	_title="";
		    }
		    setTitle(_title);
		    _b=cur.getBlob(6);
		    if (_b!=null) {
		    	// The decoded image is cropped to a top-left square whose side is the smaller
		    	// dimension, e.g. 120x90 gives 90x90.
		    	Bitmap temp=BitmapFactory.decodeByteArray(_b, 0, _b.length);
		    	int size=Math.min(temp.getHeight(), temp.getWidth());
		    	iv.setBackgroundDrawable(new BitmapDrawable(getResources(),Bitmap.createBitmap(temp, 0, 0, size, size)));
		    	iv.type(_type);
		    	if (filepath!=null) iv.file(true);
		    } else {
		    	// Without an image the icon depends on type: 6 audio, 7 video, 5 no_image, 8 a
		    	// border only, any other type no_photo.
		    	if (_type==6) {
		    		iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_audio));
		    		iv.type(_type);
		    	} else {
			    	if (_type==7) {
			    		iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_video));
			    		iv.type(_type);
			    	} else {
				    	if (_type==5) {
				    		iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_image));
				    		iv.type(_type);
				    	} else {
				    		if (_type==8) {
				    			iv.type(_type);
				    			iv.withBorder();
				    		} else {
					    		iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_photo));
					    		iv.type(_type);
					    		if (filepath!=null) iv.file(true);
				    		}
				    	}
			    	}
		    	}
		    }
		    if (!cur.isNull(8)) amessage.setText(cur.getString(8));
		    // A non-null column 9 marks an existing reminder; when column 7 is also set, its time
		    // replaces the default time.
		    if (!cur.isNull(9)) {
		    	has_alarm=true;
		    	if (cur.getString(7)!=null) {
		    		_date2=cur.getString(7);
				    time.setTime(new Date(Long.parseLong(_date2)));
				    amessage.setText(cur.getString(8));
		    	} else {
		    		no_date=true;
		    	}	 
		    	if (!cur.isNull(11)) {
		    		// Maps the stored category id to its position in items by scanning item_ids.
		    		int id_temp = cur.getInt(11);
		    		for (int i=0;i<item_ids.length;i++) {
		    			if (item_ids[i]==id_temp) {
		    				item_id=i;
		    				sp.setText(items[i]);
		    			}
		    		}
		    	}
		    }
		    // Types below 5 open the contact action menu, while types 5 and above open the viewer
		    // intent that dbm builds for the file.
		    if (_type<5) iv.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		calldialog();
		    	}
			});
		    if (_type>=5) iv.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		Intent i=dbm.getFileView(id);
		    		if (i!=null) startActivity(i);
		    	}
			});
	    }


	    // The picker fields start from time, which holds either the saved reminder or now plus the
	    // default offset.
	    mHour = time.get(Calendar.HOUR_OF_DAY);
	    mMinute=time.get(Calendar.MINUTE);
	    mYear=time.get(Calendar.YEAR);
	    mMonth=time.get(Calendar.MONTH);
	    mDay=time.get(Calendar.DAY_OF_MONTH);
		// One formatter is shared by the date, time and title patterns, so each use applies its
		// own pattern first, with the reformat fallback.
		try {
			formatter.applyPattern(datepattern);
		} catch (IllegalArgumentException e) {
			datepattern=DateFormatterFix.reformat(datepattern);
			formatter.applyPattern(datepattern);
		}
	    String date=formatter.format(time.getTime());
	    dat=(BlueButton)findViewById(R.id.date);
	    dat.setText(date);
		try {
			formatter.applyPattern(timepattern);
		} catch (IllegalArgumentException e) {
			timepattern=DateFormatterFix.reformat(timepattern);
			formatter.applyPattern(timepattern);
		}
	    String t=formatter.format(time.getTime());
	    tim=(BlueButton)findViewById(R.id.time);
	    tim.setText(t);
	    // A reminder marked without a date shows dashes and sets null_date.
	    if (no_date) setnulldate();
	    
	    dat.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
				showDialog(DATE_DIALOG_ID);
			}
	    });
	    
	    tim.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
				showDialog(TIME_DIALOG_ID);
			}
	    });
	    
	    ImageView del_dat=(ImageView)findViewById(R.id.del_date);
	    del_dat.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		setnulldate();
	    	}
		});

	    ImageView del_categ=(ImageView)findViewById(R.id.del_categ);
	    del_categ.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Clearing the category makes updateAlarm write a null type2.
	    		item_id=-1;
	    		sp.setText(" ");
	    	}
		});
	    
	    BlueButton del=(BlueButton)findViewById(R.id.delete);
	    del.setText(getResources().getString(R.string.but_del));
	    del.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
				// The callback runs once dbm.deleteItem reports completion, and only then does the
				// screen close.
				dbm.setCallBack(new DBMethods.CallBack(){
					public void OnFinish(boolean b) {
						gpsServiceUpdate();
						finish();
					}
				});
		    	dbm.deleteItem(id);
			}
	    });
	    
	    BlueButton ok=(BlueButton)findViewById(R.id.ok);
	    ok.setText(getResources().getString(R.string.but_save));
	    ok.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
		    	String msg=amessage.getText().toString();
		    	// Seconds are zeroed; updateAlarm writes the row, and may sync it, before
		    	// resetAlarm is called.
		    	time.set(mYear, mMonth, mDay, mHour , mMinute , 0);
		    	long l=time.getTimeInMillis();
	    		updateAlarm(l,msg);
	    		// With the EVERNOTE preference on, the item is also sent through EvernoteSink.
	    		if (prefs.getBoolean("EVERNOTE", false)) new EvernoteSink(context).sendIntent(id);
	    		dbm.resetAlarm();
				gpsServiceUpdate();
		    	finish();
			}
	    });
	    
	    BlueButton cancel=(BlueButton)findViewById(R.id.cancel);
	    cancel.setText(getResources().getString(R.string.but_cancel));
	    cancel.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
		    	finish();
			}
	    });
	    
	    BlueButton share=(BlueButton)findViewById(R.id.share);
	    share.setText(getResources().getString(R.string.but_share));
	    share.setOnClick(new BlueButton.OnClick() {
			@Override
			public void Click(BlueButton v) {
				Intent intent=dbm.getShareIntent(id, amessage.getText().toString());
				if (intent!=null) startActivity(intent);
			}
	    });
	    
	    cur.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads categories, which may have changed while ContextEditor was open.
		data.requery();
		populateSpinner(data);
		try {
			// A selection below items.length-1 is kept; the "new" entry at index lastitem moves to
			// the last real category, e.g. 3 categories give items of length 4, so 3 becomes 2.
			// With item_id -1 or no categories at all, the lookup throws and the catch clears the
			// selection.
			if (item_id<(items.length-1)) {
				sp.setText(items[item_id]);
			} else {
				item_id=items.length-2;
				sp.setText(items[item_id]);
			}
		} catch (Exception e) {
			item_id=-1;
			sp.setText(" ");
		}
	}
	
	private void gpsServiceUpdate() {
	}

	/**
	 * Looks up the row again and shows an action menu for its number; returns false when the row
	 * is missing.
	 */
	private boolean calldialog() {
	    Cursor cur=cr.query(DBAdapter.CONTENT_URI, null, "_id = "+ id, null, null);
	    if (cur.moveToFirst()) {
		    final String phoneNumberS=cur.getString(4);
		    final Uri phoneNumber=Uri.parse("tel:"+phoneNumberS);
		    final String phoneNameS=cur.getString(2);
		    final byte[] phonePhotoS=cur.getBlob(6);
		    cur.close();
		    // Membership is tested now for the menu label and again at click time so the last
		    // entry toggles the number in or out.
		    final BlackList bl=new BlackList(context);
		    String blacklist;
		    if (bl.isin(phoneNumberS)) {
		    	blacklist=getResources().getString(R.string.alert_bl_r);
		    } else {
		    	blacklist=getResources().getString(R.string.alert_bl);
		    }

		    // With a file path, an extra entry opening the recording sits at index 1 and shifts
		    // the later cases by one.
		    if (filepath!=null) {
		    	CharSequence[] items={getResources().getString(R.string.alert_cont),
		    			getResources().getString(R.string.alert_rec),
		    			getResources().getString(R.string.alert_call),
		    			getResources().getString(R.string.alert_sms),
		    			blacklist};
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	switch (item) {
			        	case 0: 
			    			Intent openCont=dbm.getCallerIntent(id);
			    			if (openCont!=null) startActivity(openCont);
			        		break;
			        	case 1: 
			        		sendFileViewIntent();
			        		break;
			        	case 2: 
			        		Intent call = new Intent(Intent.ACTION_DIAL);
			        		call.setData(phoneNumber);
			        		startActivity(call);
			        		break;
			        	case 3:
			                Intent smssend = new Intent(Intent.ACTION_VIEW);
			                smssend.putExtra("address", phoneNumberS);
			                smssend.setType("vnd.android-dir/mms-sms");
			                startActivity(smssend);
			        		break;
			        	case 4:
			        		if (bl.isin(phoneNumberS)) {
			        			bl.delNumber(phoneNumberS);
			        		} else {
			        			bl.addNumber(phoneNumberS, phoneNameS, phonePhotoS);
			        		}
		        			break;
			        	}
			        }
			    });
			    AlertDialog alert = builder.create();
			    alert.show();
		    } else {
		    	CharSequence[] items={getResources().getString(R.string.alert_cont),
		    			getResources().getString(R.string.alert_call),
		    			getResources().getString(R.string.alert_sms),
		    			blacklist};
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	switch (item) {
			        	case 0: 
			        		Intent openCont=dbm.getCallerIntent(id);
			    			if (openCont!=null) startActivity(openCont);
			        		break;
			        	case 1: 
			        		Intent call = new Intent(Intent.ACTION_DIAL);
			        		call.setData(phoneNumber);
			        		startActivity(call);
			        		break;
			        	case 2:
			                Intent smssend = new Intent(Intent.ACTION_VIEW);
			                smssend.putExtra("address", phoneNumberS);
			                smssend.setType("vnd.android-dir/mms-sms");
			                startActivity(smssend);
			        		break;
			        	case 3:
			        		if (bl.isin(phoneNumberS)) {
			        			bl.delNumber(phoneNumberS);
			        		} else {
			        			bl.addNumber(phoneNumberS, phoneNameS, phonePhotoS);
			        		}
		        			break;
			        	}
			        }
			    });
			    AlertDialog alert = builder.create();
			    alert.show();
		    }
		    
		return true;		
	    } else {
	    	cur.close();
	    	return false;
	    }
	}
	
	/**
	 * Opens the file at filepath with an audio MIME type.
	 */
	private void sendFileViewIntent() {
        Intent i=new Intent(Intent.ACTION_VIEW);
        Uri s2=Uri.fromFile(new File(filepath));
        i.setDataAndType(s2, "audio/*");
        startActivity(i);
	}

	/**
	 * Picking a date or time clears this state again through updateDisplay or updateTime.
	 */
	private void setnulldate() {
        null_date=true;
        tim.setText("--:--");
        dat.setText("--.--.--");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		data.close();
		String action="com.zaltadex.smallbrother.lite.alarm.WINDOW_OFF";
		Intent i = new Intent(action);
		getApplicationContext().sendBroadcast(i);
	}
	
	private void populateSpinner(Cursor _data) {
		// items gets one slot more than the cursor has rows, and the last slot holds the "new
		// category" label; column 1 is the name and column 0 the id. An empty cursor leaves only
		// that label.
		int count;
		lastitem=_data.getCount();
		item_ids=new int[lastitem];
		items=new CharSequence[lastitem+1];
		if (_data.moveToFirst()) {
			count=_data.getCount();
			for (int i=0;i<count;i++) {
				items[i]=_data.getString(1);
				item_ids[i]=_data.getInt(0);
				if (count!=i) _data.moveToNext();
			}
		}
		items[lastitem]=getResources().getString(R.string.dialog_new_item_field_3);
	}
	
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    
    /**
     * Both listeners only update fields and labels; nothing is stored until save.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
	    	@Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateTime();
            }
        };
        
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        	@Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };
    
    private void updateAlarm(long l, String msg) {
    	// Sync runs only with a date set and the box checked; a -1 result resets sync_url, so
    	// sync2 is then left out of the update.
    	if (!null_date&&cb_sync.isChecked()) sync_url=sync(l, msg);
    	ContentValues cv = new ContentValues();
    	String n=null;
    	// A null String is put so date2 is cleared when the reminder was removed.
    	if (!null_date) {
    		cv.put("date2", Long.toString(l));
    	} else {
 
    		cv.put("date2", n);
    	}
		cv.put("note", msg);
		// mark is reset to 0 on every save.
		cv.put("mark", 0);
		if (path!=null) cv.put("path", path);
		if (item_id!=-1) {
			cv.put("type2", item_ids[item_id]);
		} else {
			cv.put("type2", n);
		}
		if (sync_url>=0) cv.put("sync2", sync_url);
		ContentResolver cr=getContentResolver();
		// The update targets the single row by appending its id to the content URI.
		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI,String.valueOf(id));
		cr.update(uri, cv, null, null);
    }
    
    /**
     * Creates or updates a calendar event for the reminder and returns its event id, or -1 when no
     * calendar is chosen or the calendar takes no event.
     */
    private int sync(long l, String msg) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int cal_id=Integer.parseInt(prefs.getString("CALLIST", "-1"));
    	if (cal_id>=0) {
    		Uri eventsUri;
    		// API levels below 8 use calendar_add_url21, later ones calendar_add_url22.
    		if (SDK<8) {
    			eventsUri = Uri.parse(getResources().getString(R.string.calendar_add_url21));
    		} else {
    			eventsUri = Uri.parse(getResources().getString(R.string.calendar_add_url22));
    		}
    		ContentValues event = new ContentValues();
    		event.put("calendar_id", cal_id);
    		if (msg!=null) event.put("title", msg);
    		if (item_id!=-1) {
    			// The name of the chosen category becomes the event location.
    			Cursor cur=getContentResolver().query(DBAdapter.CONTEXT_URI, null, "_id = "+ item_ids[item_id], null, null);
    			if (cur.moveToFirst()) {
			    	String _loc=cur.getString(1);
			    	event.put("eventLocation", _loc);	
			    }
			    cur.close();
    		}
    		event.put("dtstart", l);
    		// Events last five minutes, e.g. a start of 1,000,000 ms ends at 1,300,000 ms.
    		event.put("dtend", l+5*60*1000);
    		event.put("eventStatus", 1);
    		event.put("hasAlarm", 1);
    		event.put("visibility",2);
       		try {
       			// An existing event id updates that event; otherwise the new event's id is parsed
       			// from the second segment of a returned two-segment path.
       			if (sync_url>=0) {
       				eventsUri = Uri.withAppendedPath(eventsUri,String.valueOf(sync_url));
       				getContentResolver().update(eventsUri, event, null, null);
       			} else {
       				Uri url = getContentResolver().insert(eventsUri, event);
       				if (url.getPathSegments().size()==2) sync_url=Integer.parseInt(url.getPathSegments().get(1));
       			}
       			return sync_url;
    		}
       		catch(Throwable e){
       			e.printStackTrace();
       		}
    	}
    	return -1;
    }

    private void updateDisplay() {
		try {
			formatter.applyPattern(datepattern);
		} catch (IllegalArgumentException e) {
			datepattern=DateFormatterFix.reformat(datepattern);
			formatter.applyPattern(datepattern);
		}
        // The Date constructor counts years from 1900 and months from 0, hence mYear-1900 with
        // mMonth as given by the picker.
        dat.setText(formatter.format(new Date(mYear-1900, mMonth, mDay)));
        // Picking a date while dashes show also redraws the time; null_date is cleared first so
        // updateTime does not call back here.
        if (null_date) {
        	null_date=false;
        	updateTime();
        }
    }
    
    private void updateTime() {
		try {
			formatter.applyPattern(timepattern);
		} catch (IllegalArgumentException e) {
			timepattern=DateFormatterFix.reformat(timepattern);
			formatter.applyPattern(timepattern);
		}
        // Same year and month offsets as in updateDisplay; the mirrored null_date check redraws
        // the date once.
        tim.setText(formatter.format(new Date(mYear-1900, mMonth, mDay, mHour , mMinute)));
        if (null_date) {
        	null_date=false;
        	updateDisplay();
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d=null;
        switch (id) {
        case DATE_DIALOG_ID:
        	d=new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        	break;
        case TIME_DIALOG_ID:
        	// The time picker is always 24-hour, whatever timepattern the buttons use.
        	d=new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
        	break;
        case SPINNER_DIALOG_ID:
        	d=createsdialog();
        	break;
        }
        return d;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case SPINNER_DIALOG_ID:
	        adapter = new ArrayAdapter<CharSequence>(this,
	                R.layout.spinitem, R.id.spinitem, items);
	        AlertDialog ad=(AlertDialog)dialog;
	        ad.getListView().setAdapter(adapter);
	        break;
        }
    }
    private Dialog createsdialog() {
        adapter = new ArrayAdapter<CharSequence>(this,R.layout.spinitem, R.id.spinitem, items);
    	AlertDialog.Builder spinBuilder = new AlertDialog.Builder(this);
    	spinBuilder.setTitle(getResources().getString(R.string.category));
    	spinBuilder.setCancelable(true).setAdapter(adapter,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				item_id=item;
				// The last index opens ContextEditor, and item_id is left at lastitem, which
				// onResume then moves to the last real category.
				if (item==lastitem) {
					Intent intent = new Intent(context, ContextEditor.class);
					startActivity(intent);
				} else {
					sp.setText(items[item]);
				}
			}
		});
	  return spinBuilder.create();
    }
}
