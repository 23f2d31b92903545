/*
 * Runs when an alarm fires. It picks the earliest pending entry from DBAdapter.CONTENT_URI (mark =
 * 0, date2 set, ordered by date2 ascending) and posts a notification with that entry's note. It
 * briefly wakes the screen, marks the entry as done, schedules the next alarm from the new
 * earliest entry, and then stops itself. All four queries share the same selection and ordering.
 * The order of steps matters: getid and getlastmsg must read the entry before updatelast marks it,
 * and only then can getlast, called from resetAlarm, find the following entry.
 */
package com.zaltadex.smallbrother.lite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

public class AlarmService extends Service {
	

    /**
     * Row id of the entry being notified; also used as the notification id, so separate entries
     * get separate notifications. It is 0 when nothing is pending.
     */
    int entryId;

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
        entryId = getid();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.icon;
        CharSequence tickerText = getResources().getString(R.string.alarm_ticker_text);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // The note of the same first row that getid returned, or null when no row matches.
        CharSequence contentText = this.getlastmsg();
        Intent notificationIntent = new Intent("com.zaltadex.smallbrother.lite.alarm.SET_ALARM");
        notificationIntent.putExtra("_id", entryId);
        // A per-entry MIME type makes each entry's intent differ in filter equality, so the
        // PendingIntents stay separate even though all use request code 0.
        notificationIntent.setType("com.zaltadex.smallbrother.lite.al.type/" + String.valueOf(entryId));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);
        contentView.setTextViewText(R.id.text, contentText);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        // Tapping the notification removes it.
        notification.flags |=  Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(	PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
										PowerManager.ACQUIRE_CAUSES_WAKEUP |
										PowerManager.ON_AFTER_RELEASE, "Small Brother");
		// The timed acquire releases the lock after 2000 ms; ON_AFTER_RELEASE keeps the screen on
		// for a short time after that.
		wl.acquire(2000);

        mNotificationManager.notify(entryId, notification);
        
        this.updatelast();
        this.resetAlarm();
        this.stopSelf();

        // If the process is killed, the system does not restart this service.
        return START_NOT_STICKY;
    }

   

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	// marks the earliest pending alarm as done
	private int updatelast() {
		
		ContentResolver cr = getContentResolver(); 
    	String[] proj = new String[]{"_id"};
    	int c = 0;
    	// Returns the number of rows updated, which is 0 when no entry is pending.
    	Cursor cu = cr.query(DBAdapter.CONTENT_URI, proj, "mark = 0 AND date2 IS NOT NULL ", null,  "date2 ASC");
    	if (cu.moveToFirst()){
    		int id = cu.getInt(0);
    		ContentValues cv = new ContentValues();
    		cv.put("mark", 1);
    		Uri uri = Uri.withAppendedPath(DBAdapter.CONTENT_URI, String.valueOf(id));
    		c = cr.update(uri, cv, null, null);
    	}
    	cu.close();
    	return c;
	}

	private String getlastmsg() {
		ContentResolver cr = getContentResolver(); 
    	String[] proj = new String[]{"note"};
    	Cursor cu = cr.query(DBAdapter.CONTENT_URI, proj, "mark = 0 AND date2 IS NOT NULL ", null, "date2 ASC");
    	if (cu.moveToFirst()){
    		String msg = cu.getString(0);
    		cu.close();
    		return msg;
    	}
    	cu.close();
		return null;
	}
	
	/**
	 * Reads the time of the earliest pending entry, with date2 parsed as a decimal long. Returns 0
	 * when no row matches; text that is not numeric throws NumberFormatException.
	 */
	private long getlast() {
		long t = 0;
		ContentResolver cr = getContentResolver(); 
    	String[] proj = new String[]{"date2"};
    	Cursor cu = cr.query(DBAdapter.CONTENT_URI, proj, "mark = 0 AND date2 IS NOT NULL ", null, "date2 ASC");
    	if (cu.moveToFirst()){
    		String s = cu.getString(0);
    		cu.close();
    		t = Long.parseLong(s);
    	} else cu.close();
		return t;
	}

	/**
	 * Returns 0 when no pending entry exists.
	 */
	private int getid() {
		ContentResolver cr = getContentResolver(); 
    	String[] proj = new String[]{"_id"};
    	Cursor cu = cr.query(DBAdapter.CONTENT_URI, proj, "mark = 0 AND date2 IS NOT NULL ", null,  "date2 ASC");
    	if (cu.moveToFirst()){
    		int id = cu.getInt(0);
    		cu.close();
    		return id;
    	}
    	cu.close();
		return 0;
	}

	public boolean resetAlarm() {
		long time = this.getlast();
		// With no pending entry, no alarm is scheduled and false is returned.
		if (time <= 0) return false;

		   String ALARM_ACTION = "com.zaltadex.smallbrother.lite.alarm.ALARM";

		   Intent intentToFire = new Intent(ALARM_ACTION);
		   // The same action and request code give an equal PendingIntent each time, so
		   // AlarmManager.set replaces any earlier alarm instead of adding a second one.
		   PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

		   AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		   // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when they are reached.
		   alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		   return true;
		 }
	
}
