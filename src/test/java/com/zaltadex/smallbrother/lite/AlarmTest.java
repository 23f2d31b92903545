/*
 * Drives the reminder screen Alarm end to end under Robolectric. Each test writes log rows through
 * Rows, opens the screen through its intent filter and presses its controls. It then reads the
 * log, context and calendar tables, the shadow alarm manager and the started intents. Log rows are
 * read by column position from the schema in DBAdapter, where 7 is date2, 8 note, 9 mark, 11 type2
 * and 12 sync2. The static press and idle helpers are shared with ContextEditorTest. After each
 * interaction they drain the main looper so that work the screen posts there has run before
 * anything is checked.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * getNextScheduledAlarm removes the alarm it returns, while peekNextScheduledAlarm leaves it
	 * in place, which is why the tests use both.
	 */
	ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		// Called before each test; refusedCalendarEventStillSaves later registers its own subclass
		// of host.PhoneData for the calendar authority.
		host.PhoneData.register();
	}

	/** Save writes date2, note, mark, type2, schedules the alarm and creates then updates one calendar event. */
	@Test
	public void saveReminder() {
		// A selected calendar whose id goes into CALLIST as a string, giving the save a calendar
		// to write its event to.
		int cal = id(Rows.insert(Uri.parse("content://com.android.calendar/calendars"), "name", "Mine", "selected", 1));
		pref("CALLIST", "" + cal);
		int id = Rows.log("type", 2, "name", "Ann", "date", 1000, "number", "555");
		Alarm a = open(id);
		assertTrue(a.getTitle().toString().startsWith(app.getString(R.string.alarm_title2)));
		// The screen is expected to see exactly two context rows at this point.
		assertEquals(2, count(DBAdapter.CONTEXT_URI));
		// Months are zero-based as in Calendar, so 4 is the fifth month; the returned time is what
		// the pickers should store.
		long t = pick(a, 2030, 4, 6, 7, 8);
		((EditText) a.findViewById(R.id.amessage)).setText("Call back");
		press(a, R.id.cat_spinner);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(a, R.id.ok);
		Cursor c = Rows.row(id);
		// pick() keeps the current milliseconds in t because Calendar.set does not clear them, so
		// both sides are cut to whole seconds: a t ending in 123 ms and a stored value ending in
		// 000 divide to the same second.
		assertEquals(t / 1000, c.getLong(7) / 1000);
		assertEquals("Call back", c.getString(8));
		assertEquals(0, c.getInt(9));
		// Category item 1 must have stored, in type2, the _id of the context whose text is
		// dialog_new_item_field_2.
		assertEquals(app.getString(R.string.dialog_new_item_field_2), name(c.getInt(11)));
		ShadowAlarmManager.ScheduledAlarm s = am.getNextScheduledAlarm();
		// The scheduled alarm fires at exactly the stored date2 and carries the ALARM action.
		assertEquals(c.getLong(7), s.triggerAtTime);
		assertEquals("com.zaltadex.smallbrother.lite.alarm.ALARM", shadowOf(s.operation).getSavedIntent().getAction());
		Cursor e = app.getContentResolver().query(EVENTS, null, null, null, null);
		assertTrue(e.moveToFirst());
		// The new event's _id is kept in sync2 so that a later save can update that event; the
		// event's third column holds the note.
		assertEquals(c.getInt(12), e.getInt(0));
		assertEquals("Call back", e.getString(2));
		// A second save with only the note changed: date2 stays, the event count stays at one, and
		// the same event now reads Later.
		a = open(id);
		((EditText) a.findViewById(R.id.amessage)).setText("Later");
		press(a, R.id.ok);
		assertEquals(c.getLong(7), Rows.row(id).getLong(7));
		assertEquals(1, count(EVENTS));
		e.requery();
		e.moveToFirst();
		assertEquals("Later", e.getString(2));
		a = open(id);
		press(a, R.id.cat_spinner);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Category item 2 leaves the screen for ContextEditor instead of choosing a context.
		assertEquals(ContextEditor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A calendar that takes no event still lets Save write the entry and close the screen. */
	@Test
	public void refusedCalendarEventStillSaves() {
		pref("CALLIST", "1");
		// Same calendar authority, but every insert returns null, as a calendar that accepts no
		// event would.
		ShadowContentResolver.registerProviderInternal("com.android.calendar", new host.PhoneData() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}
		});
		int id = Rows.log("type", 2, "date", 1000, "number", "555");
		Alarm a = open(id);
		((EditText) a.findViewById(R.id.amessage)).setText("Call back");
		press(a, R.id.ok);
		assertTrue(a.isFinishing());
		assertEquals("Call back", Rows.row(id).getString(8));
		// sync2 keeps the schema default of -1, so no event id was written.
		assertEquals(-1, Rows.row(id).getInt(12));
	}

	/** Cleared date, empty note and cleared category store nulls and sync nothing. */
	@Test
	public void clearedFields() {
		pref("CALLIST", "" + id(Rows.insert(Uri.parse("content://com.android.calendar/calendars"), "name", "Mine", "selected", 1)));
		int ctx = id(Rows.insert(DBAdapter.CONTEXT_URI, "context", "Work"));
		// Every reminder field is set first, so that each clear below has something to undo.
		int id = Rows.log("type", 2, "date", 1000, "number", "555", "date2", 5000, "note", "x", "mark", 1, "type2", ctx);
		Alarm a = open(id);
		assertEquals("Work", ((TextView) a.findViewById(R.id.cat_spinner).findViewById(R.id.but_mid)).getText().toString());
		a.findViewById(R.id.del_date).performClick();
		a.findViewById(R.id.del_categ).performClick();
		((EditText) a.findViewById(R.id.amessage)).setText("");
		press(a, R.id.ok);
		Cursor c = Rows.row(id);
		assertTrue(c.isNull(7));
		// An emptied note is stored as an empty string, not as null.
		assertEquals("", c.getString(8));
		assertEquals(0, c.getInt(9));
		assertTrue(c.isNull(11));
		assertEquals(0, count(EVENTS));
		assertNull(am.peekNextScheduledAlarm());
	}

	/** Delete removes only its row, Cancel changes nothing. */
	@Test
	public void deleteAndCancel() {
		int keep = Rows.log("type", 1, "date", 1000, "number", "555", "note", "x");
		int del = Rows.log("type", 1, "date", 2000, "number", "556");
		Alarm a = open(keep);
		((EditText) a.findViewById(R.id.amessage)).setText("changed");
		press(a, R.id.cancel);
		assertTrue(a.isFinishing());
		assertEquals("x", Rows.row(keep).getString(8));
		// mark was never set for this row and Cancel did not write it, so it is still null.
		assertTrue(Rows.row(keep).isNull(9));
		a = open(del);
		press(a, R.id.delete);
		assertTrue(a.isFinishing());
		assertNull(Rows.row(del));
		assertNotNull(Rows.row(keep));
	}

	/** A call's picture opens the contact menu, whose last item adds and removes the number on the black list. */
	@Test
	public void pictureMenusAndBlackList() {
		int call = Rows.log("type", 2, "date", 1000, "number", "555", "name", "Ann");
		Alarm a = open(call);
		// wiii is the entry's picture; for a call it opens a list whose item 3 toggles the number
		// on the black list.
		a.findViewById(R.id.wiii).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals(app.getString(R.string.alert_cont), items[0]);
		assertEquals(app.getString(R.string.alert_bl), items[3]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(1, count(DBAdapter.BLACKLIST_URI));
		// Adding the same number again directly is refused with a toast and adds no row.
		assertFalse(new BlackList(app).addNumber("555", null, null));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("already"));
		assertEquals(1, count(DBAdapter.BLACKLIST_URI));
		a.findViewById(R.id.wiii).performClick();
		assertEquals(app.getString(R.string.alert_bl_r), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[3]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0, count(DBAdapter.BLACKLIST_URI));
		// An image entry opens a viewer instead. A media store row with the same _data path is
		// inserted first, and the started intent must be ACTION_VIEW with an image type.
		Rows.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/a.jpg");
		a = open(Rows.log("type", 5, "date", 1000, "message", "/sdcard/a.jpg"));
		a.findViewById(R.id.wiii).performClick();
		Intent v = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("image/*", v.getType());
	}

	/** With EVERNOTE on, Save sends the entry's title and note to Evernote; off, nothing. */
	@Test
	public void evernote() throws Exception {
		pref("EVERNOTE", true);
		int id = Rows.log("type", 2, "date", 1000, "number", "555");
		Alarm a = open(id);
		((EditText) a.findViewById(R.id.amessage)).setText("Buy milk");
		press(a, R.id.ok);
		Intent i = null;
		// Polls up to 250 times at 20 ms each, about five seconds, so that a start arriving after
		// press has returned is still caught; i stays null only if none comes.
		for (int n = 0; n < 250 && i == null; n++) {
			Thread.sleep(20);
			i = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("com.evernote.action.CREATE_NEW_NOTE", i.getAction());
		// The expected title is alarm_title2 followed by the entry's date, 1000 ms after the
		// epoch, in dd MMM yy HH:mm. Both sides are formatted in the default locale and time zone.
		assertEquals(app.getString(R.string.alarm_title2) + " " + new SimpleDateFormat("dd MMM yy HH:mm").format(new Date(1000)),
				i.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains("Buy milk"));
		pref("EVERNOTE", false);
		press(open(id), R.id.ok);
		// 300 ms leaves room for a late start; with the option off, none may come.
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The alarm broadcast starts AlarmService, which notifies the earliest note, marks it and schedules the next. */
	@Test
	public void reminderFires() {
		// late and early name the reminder times picked below, not the log dates, which run the
		// other way.
		int late = Rows.log("type", 2, "date", 1000, "number", "555");
		int early = Rows.log("type", 2, "date", 2000, "number", "556");
		Alarm a = open(late);
		pick(a, 2031, 0, 1, 9, 0);
		press(a, R.id.ok);
		a = open(early);
		pick(a, 2030, 0, 1, 9, 0);
		((EditText) a.findViewById(R.id.amessage)).setText("First");
		press(a, R.id.ok);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		fire();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("First", ((TextView) v.findViewById(R.id.text)).getText().toString());
		assertEquals(1, Rows.row(early).getInt(9));
		assertEquals(0, Rows.row(late).getInt(9));
		// After the first firing, the next alarm is the later reminder. It is read with peek so
		// that fire() can still take it.
		assertEquals(Rows.row(late).getLong(7), am.peekNextScheduledAlarm().triggerAtTime);
		fire();
		assertEquals(1, Rows.row(late).getInt(9));
		assertNull(am.peekNextScheduledAlarm());
	}

	/**
	 * Sends the next alarm's PendingIntent, and the resulting broadcast must start AlarmService.
	 * Robolectric only records that start, so the test checks the recorded intent and then creates
	 * and starts the service itself with it.
	 */
	private void fire() {
		try {
			am.getNextScheduledAlarm().operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		idle();
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), s.getComponent().getClassName());
		Robolectric.buildService(AlarmService.class, s).create().startCommand(0, 1);
		idle();
	}

	/**
	 * Resolves the SET_ALARM intent, with the row id both as an extra and in the MIME type,
	 * through the package manager to prove the manifest routes it to Alarm. It then launches the
	 * screen with that class set explicitly and runs it through setup().
	 */
	private Alarm open(int id) {
		Intent i = new Intent("com.zaltadex.smallbrother.lite.alarm.SET_ALARM").putExtra("_id", id)
				.setType("com.zaltadex.smallbrother.lite.al.type/" + id);
		String cls = app.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(Alarm.class.getName(), cls);
		Alarm a = Robolectric.buildActivity(Alarm.class, i.setClassName(app, cls)).setup().get();
		idle();
		return a;
	}

	/**
	 * Sets the date and time through the screen's own picker dialogs and their positive buttons,
	 * then returns the same moment from Calendar with the seconds set to zero.
	 */
	private long pick(Alarm a, int y, int mo, int d, int h, int mi) {
		press(a, R.id.date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, mo, d);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		press(a, R.id.time);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(h, mi);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Calendar c = Calendar.getInstance();
		c.set(y, mo, d, h, mi, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Sends a down touch and then an up touch at (1, 1) to the but_mid view inside the given
	 * control, then drains the looper.
	 */
	static void press(Activity a, int id) {
		View b = a.findViewById(id).findViewById(R.id.but_mid);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only String and Boolean values are handled; any other type fails the Boolean cast.
	 */
	private void pref(String k, Object v) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		(v instanceof String ? e.putString(k, (String) v) : e.putBoolean(k, (Boolean) v)).commit();
	}

	private int count(Uri u) {
		return app.getContentResolver().query(u, null, null, null, null).getCount();
	}

	/**
	 * Returns the context text of the row with that _id, or null if there is none.
	 */
	private String name(int ctx) {
		Cursor c = app.getContentResolver().query(DBAdapter.CONTEXT_URI, null, "_id = " + ctx, null, null);
		return c.moveToFirst() ? c.getString(1) : null;
	}

	/**
	 * The _id is the last segment of an insert URI, so .../contexts/3 gives 3.
	 */
	private static int id(Uri u) {
		return Integer.parseInt(u.getLastPathSegment());
	}
}
