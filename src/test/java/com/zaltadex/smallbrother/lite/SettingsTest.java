/*
 * Robolectric tests of the settings screens. ActionPrefs is opened through the log screen's menu,
 * and ActionPrefsReport is built directly. Preferences are tapped through the list view, dialog
 * values are changed through their shadows and confirmed with OK, and each test checks summaries
 * together with what lands in the default SharedPreferences.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import host.PhoneData;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * These are the app's default shared preferences, which the tests read to see what the screens
	 * stored.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(Class<?> c) {
		// This consumes the next started activity from the application shadow and asserts its
		// class.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void tap(PreferenceActivity a, Preference p) {
		ListView l = a.getListView();
		// The preference's list position is found by identity and clicked as a user tap would. A
		// preference that is not listed is never clicked.
		for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i) == p) l.performItemClick(null, i, 0);
		idle();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static PreferenceActivity report() {
		PreferenceActivity a = Robolectric.buildActivity(ActionPrefsReport.class).setup().get();
		idle();
		return a;
	}

	/** The settings menu opens ActionPrefs: selected calendars after "None", defaults, delete choices, sensitivity, Evernote, report screen. */
	@Test
	public void settingsMenuOpensPreferences() {
		PhoneData.register();
		Uri cal = Uri.parse("content://com.android.calendar/calendars");
		// The unselected calendar is left out; the list starts with None, whose value is -1.
		Rows.insert(cal, "name", "Old", "selected", 0);
		String work = Rows.insert(cal, "name", "Work", "selected", 1).getLastPathSegment();
		shadowOf(Robolectric.buildActivity(ActionLogger.class).setup().get()).clickMenuItem(R.id.settings);
		// ActionPrefs is built from the intent the settings menu item started.
		PreferenceActivity a = Robolectric.buildActivity(ActionPrefs.class, started(ActionPrefs.class)).setup().get();
		idle();
		ListPreference cl = (ListPreference) a.findPreference("CALLIST");
		assertEquals("[None, Work] [-1, " + work + "]", Arrays.toString(cl.getEntries()) + " " + Arrays.toString(cl.getEntryValues()));
		assertTrue(((CheckBoxPreference) a.findPreference("AUTO_SYNC")).isChecked());
		ListPreference del = (ListPreference) a.findPreference("DONTSHOW");
		assertEquals(3, del.getEntries().length);
		// There are three delete choices with values 0 to 2, and 0 is selected.
		assertEquals("[0, 1, 2] 0", Arrays.toString(del.getEntryValues()) + " " + del.getValue());
		assertTrue(a.findPreference("SENSITIVITY") instanceof GravityPref);
		// By the time the screen shows, 50 is stored for SENSITIVITY.
		assertEquals(50, prefs.getInt("SENSITIVITY", 0));
		assertFalse(((CheckBoxPreference) a.findPreference("EVERNOTE")).isChecked());
		ListView l = a.getListView();
		// The last list entry is the report entry, and tapping it starts ActionPrefsReport.
		tap(a, (Preference) l.getItemAtPosition(l.getCount() - 1));
		started(ActionPrefsReport.class);
	}

	/** Only a gmail address passes without the toast; the first one accepted is kept as GETTER_MAIL. */
	@Test
	public void mailTakesGmail() {
		PreferenceActivity a = report();
		EditTextPreference p = (EditTextPreference) a.findPreference("E_MAIL");
		// The yahoo address is refused with a toast. The first gmail address also sets
		// GETTER_MAIL, and the second changes only E_MAIL.
		for (String m : new String[] {"me@yahoo.com", "me@gmail.com", "you@gmail.com"}) {
			tap(a, p);
			p.getEditText().setText(m);
			ok();
		}
		// Only the yahoo address produced a toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only gmail is supported"));
		assertEquals("you@gmail.com", prefs.getString("E_MAIL", null));
		assertEquals("me@gmail.com", prefs.getString("GETTER_MAIL", null));
	}

	/** The send time shows as h:mm (minutes padded below 10) from the stored minutes; the time dialog stores hour*60+minute. */
	@Test
	public void sendTimeShownAndSet() {
		// 545 minutes is 9 * 60 + 5, so the summary reads 9:05.
		prefs.edit().putInt("SEND_TIME", 545).commit();
		PreferenceActivity a = report();
		Preference p = a.findPreference("SEND_TIME");
		assertEquals("9:05", p.getSummary().toString());
		tap(a, p);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(21, 10);
		ok();
		// The time 21:10 is stored as 21 * 60 + 10 = 1270.
		assertEquals(1270, prefs.getInt("SEND_TIME", 0));
		assertEquals("21:10", p.getSummary().toString());
		// A freshly built screen reads the same summary from the stored value.
		assertEquals("21:10", report().findPreference("SEND_TIME").getSummary().toString());
	}

	/** The last-sent entry reads "never sent" until the date and then the time dialog store the chosen moment. */
	@Test
	public void lastSentSetByDateThenTime() {
		PreferenceActivity a = report();
		Preference p = a.findPreference("LAST_SENT");
		assertEquals("never sent", p.getSummary().toString());
		tap(a, p);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 4, 17);
		// Confirming the date opens the time dialog, which becomes the latest dialog.
		ok();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 7);
		ok();
		Calendar c = Calendar.getInstance();
		c.set(2020, 4, 17, 8, 7, 0);
		// The comparison is in whole seconds, because Calendar.getInstance keeps the current
		// milliseconds, which set() does not clear.
		assertEquals(c.getTimeInMillis() / 1000, prefs.getLong("LAST_SENT", 0) / 1000);
		assertFalse("never sent".equals(p.getSummary().toString()));
	}
}
