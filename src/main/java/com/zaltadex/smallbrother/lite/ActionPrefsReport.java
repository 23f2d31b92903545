/*
 * Provides the report settings screen: it checks the mail address, shows and edits a daily send
 * time, and shows and edits the last-sent timestamp. onCreate reads stored values into the hour
 * and minute fields and into timecal, and builds formatter before any summary needs it. Click
 * listeners call showDialog with an id, and onCreateDialog turns that id into a picker seeded from
 * those fields. Each picker listener writes its value back to SharedPreferences with commit and
 * refreshes the summary. Editing the last-sent time runs in two steps: the date dialog, then the
 * time dialog.
 */
package com.zaltadex.smallbrother.lite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActionPrefsReport extends PreferenceActivity{
	/**
	 * Resolved once in onCreate; the listeners use them to get editors and to set summaries.
	 */
	Preference sendTime, lastReportTime;
	/**
	 * Shared by both last-sent listeners, which each rebuild it from all five mR fields with
	 * seconds set to zero.
	 */
	Calendar timecal;
	private int mHour = 0, mMinute = 0;
    /**
     * Parts of the last-sent time: the date listener sets year, month and day, and the time
     * listener sets hour and minute. Month is zero-based, as in Calendar.MONTH.
     */
    private int mRHour = 0, mRMinute = 0, mRYear = 0, mRMonth = 0, mRDay = 0;
	final static int TIME_DIALOG_ID = 1, DATE_DIALOG_ID = 2, TIME2_DIALOG_ID = 3;
	/**
	 * Milliseconds since the epoch; 0 means no report has been recorded.
	 */
	private long lastSent = 0;
	Context cont;
	
	public static final String SEND_REPORT = "SEND_REPORT";
    public static final String E_MAIL = "E_MAIL";
    public static final String MAIL_PASSWORD = "MAIL_PASSWORD";
    public static final String SEND_TIME = "SEND_TIME";
    public static final String MAIL_TIME = "MAIL_TIME";
    public static final String LAST_SENT = "LAST_SENT";
	/**
	 * Written only with the first accepted address, while this key is still empty.
	 */
	public static final String GETTER_MAIL = "GETTER_MAIL";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.reportpref);
		cont = this;
		timecal = Calendar.getInstance();
		

        Preference mailPref = findPreference(E_MAIL);
        mailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
            	
              	// The empty-string default means no first address has been saved yet.
              	String getter_mail = findPreference(E_MAIL).getSharedPreferences().getString(GETTER_MAIL, "");
            	String mail_value = (String) newValue;
            	
            	// Returning false makes the preference framework keep the previously stored value.
            	if (!mail_value.contains("@gmail.com")) {
            		Toast.makeText(cont, "Only gmail is supported. Enter your gmail address please.", Toast.LENGTH_LONG)
            			.show();
            		return false;
				}else if("".equals(getter_mail)) {
					Preference pref = findPreference(E_MAIL);
					SharedPreferences.Editor editor = pref.getEditor();
					editor.putString(GETTER_MAIL, mail_value);
					editor.commit();
				}
            	// A rejected address has returned false above, so only a gmail address is stored.
            	return true;
            }
        });

        // send time is stored as minutes since midnight
        sendTime = findPreference(SEND_TIME);
        // Example: a stored 545 gives mMinute 5 and mHour 9, so the summary reads "9:05".
        int time = sendTime.getSharedPreferences().getInt(SEND_TIME, 0);
        mMinute = time % 60;
        mHour = (time - mMinute) / 60;
        // Only the minutes get a leading zero; an hour of 7 shows as "7", not "07".
        if (mMinute > 9) {
			sendTime.setSummary(String.valueOf(mHour)+":"+String.valueOf(mMinute));
		}else {
			sendTime.setSummary(String.valueOf(mHour)+":0"+String.valueOf(mMinute));
		}
        sendTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        // Activity caches the dialog built for an id, so the picker takes mHour and
		        // mMinute only on the first showing.
		        showDialog(TIME_DIALOG_ID);
				return true;
			}
		});
        
        lastReportTime = findPreference(LAST_SENT);
        // Must run before formatter is used below and in the last-sent listeners.
        makeformatter();
        lastSent = lastReportTime.getSharedPreferences().getLong(LAST_SENT, 0);
        // With no stored time the summary reads "never sent" and the pickers start at the current
        // moment.
        if (lastSent != 0) {
			lastReportTime.setSummary(formatter.format(new Date(lastSent)));
			Date d = new Date(lastSent);
			timecal.setTime(d);
		}else {
			lastReportTime.setSummary("never sent");
			timecal.setTime(new Date(System.currentTimeMillis()));
		}
        // The date and time pickers for the last-sent value open on these parts.
        mRHour = timecal.get(Calendar.HOUR_OF_DAY);
        mRMinute = timecal.get(Calendar.MINUTE);
        mRYear = timecal.get(Calendar.YEAR);
        mRMonth = timecal.get(Calendar.MONTH);
        mRDay = timecal.get(Calendar.DAY_OF_MONTH);
        lastReportTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        // Only the date is chosen here; the date listener then opens the time dialog.
		        showDialog(DATE_DIALOG_ID);
				return true;
			}
		});
        
	
	}

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	mHour = hourOfDay;
            	mMinute = minute;
            	// Example: 14:30 is stored as 14 * 60 + 30 = 870.
            	int val = mHour * 60 + mMinute;
            	SharedPreferences.Editor editor = sendTime.getEditor();
            	editor.putInt(SEND_TIME, val);
            	editor.commit();
            	
            	if (mMinute > 9) {
        			sendTime.setSummary(String.valueOf(mHour)+":"+String.valueOf(mMinute));
        		}else {
        			sendTime.setSummary(String.valueOf(mHour)+":0"+String.valueOf(mMinute));
        		}
            	
            }
        };
        
        
        private DatePickerDialog.OnDateSetListener mRDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mRYear = year;
                mRMonth = monthOfYear;
                mRDay = dayOfMonth;
				// Joins the newly picked date with the hour and minute still held in mRHour and
				// mRMinute.
				timecal.set(mRYear, mRMonth, mRDay, mRHour, mRMinute, 0);
				// Saved at once, so if the following time dialog is cancelled, the new date stays
				// stored with the old time.
				lastSent = timecal.getTimeInMillis();
            	SharedPreferences.Editor editor = lastReportTime.getEditor();
            	editor.putLong(LAST_SENT, lastSent);
            	editor.commit();
				lastReportTime.setSummary(formatter.format(new Date(lastSent)));
				// Chains to the time picker, which finishes the last-sent edit.
				ActionPrefsReport.this.showDialog(TIME2_DIALOG_ID);
            	
            }
        };
        
        
        private TimePickerDialog.OnTimeSetListener mRTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mRHour = hourOfDay;
                mRMinute = minute;
				// Uses the date set by the date listener, or the one loaded in onCreate if the
				// date dialog was not used.
				timecal.set(mRYear, mRMonth, mRDay, mRHour, mRMinute, 0);
				lastSent = timecal.getTimeInMillis();
            	SharedPreferences.Editor editor = lastReportTime.getEditor();
            	editor.putLong(LAST_SENT, lastSent);
            	editor.commit();
				lastReportTime.setSummary(formatter.format(new Date(lastSent)));
            }
        };
        
        
        
        
        
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both picker dialogs extend AlertDialog, so d can hold either one.
        AlertDialog d;
		switch (id) {
        case TIME_DIALOG_ID:
            d = new TimePickerDialog(this, 
                    mTimeSetListener, mHour, mMinute, true);
            return d;
        case TIME2_DIALOG_ID:
                d = new TimePickerDialog(this, 
                        mRTimeSetListener, mRHour, mRMinute, true);
                return d;
        case DATE_DIALOG_ID:
            d = new DatePickerDialog(this, mRDateSetListener, mRYear, mRMonth, mRDay);
            return d;
        default:
        	// An unknown id gives null, and no dialog is shown.
        	d = null;
        	break;
    	}
		return d;
    }	
	
	
    SimpleDateFormat formatter;
	/**
	 * Builds a date pattern from the system date-format setting, falling back to "dd.MM.yy", then
	 * adds a time part that follows the device's 12/24-hour setting. If SimpleDateFormat rejects
	 * the pattern, DateFormatterFix.reformat rewrites it and it is applied once more; a second
	 * rejection is thrown to the caller.
	 */
	private void makeformatter() {
		formatter = new SimpleDateFormat();
        String datepattern = "dd.MM.yy";
		
		try {
			String temp_date =
			Settings.System.getString(cont.getContentResolver(),
						  android.provider.Settings.System.DATE_FORMAT);

			// A null or empty setting keeps the default pattern.
			if (null != temp_date && !temp_date.equalsIgnoreCase("")) datepattern = temp_date;
		} catch (NullPointerException e) {};
		
		// Example: with the default date and a 24-hour clock the pattern becomes "dd.MM.yy HH:mm".
		if (DateFormat.is24HourFormat(cont)) 
			datepattern += " HH:mm";
		else
			datepattern += " hh:mm a";
		
		
		// applyPattern throws IllegalArgumentException when it meets pattern letters it does not
		// know.
		try {formatter.applyPattern(datepattern);}
		catch (IllegalArgumentException e){
			datepattern = DateFormatterFix.reformat(datepattern);
			formatter.applyPattern(datepattern); };
		
	}

	
}
