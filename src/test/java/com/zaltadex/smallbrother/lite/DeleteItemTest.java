/*
 * Tests how the log screen ActionLogger deletes entries, depending on the DONTSHOW preference.
 * With "0" the screen asks whether to delete the file too; with "1" or "2" it acts on a remembered
 * answer. Each test logs rows, some of them pointing at real temporary files, starts the screen
 * and deletes through the long-click menu. It then checks the row, the file, the linked calendar
 * event and the preference.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import host.PhoneData;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteItemTest {
	/**
	 * Real files for the media rows, removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ListView list;

	@Before
	public void setUp() {
		PhoneData.register();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * CALLIST is set together with DONTSHOW before the screen is built.
	 */
	private void start(String dontshow) {
		prefs.edit().putString("DONTSHOW", dontshow).putString("CALLIST", "1").commit();
		list = Robolectric.buildActivity(ActionLogger.class).setup().get().findViewById(R.id.smsListView);
		idle();
	}

	private void dontshow(String v) {
		prefs.edit().putString("DONTSHOW", v).commit();
	}

	/**
	 * Long-clicks the list row whose item id matches and takes item 0 of the menu. It returns the
	 * next dialog only if that dialog asks about the file, so null means no file question was
	 * shown. If no dialog opened at all, the menu itself is the latest dialog, and its null
	 * message also gives null.
	 */
	private AlertDialog delete(int id) {
		for (int i = 0; i < list.getCount(); i++) {
			// Calls the listener directly with a null view; the item id serves as the log _id.
			if (list.getItemIdAtPosition(i) == id) list.getOnItemLongClickListener().onItemLongClick(list, null, i, id);
		}
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence m = shadowOf(d).getMessage();
		return m != null && m.toString().equals(list.getResources().getString(R.string.dialog_delete_file)) ? d : null;
	}

	private static void press(AlertDialog d, int button, boolean remember) {
		((CheckBox) d.findViewById(R.id.checkbox)).setChecked(remember);
		d.getButton(button).performClick();
		idle();
	}

	private int media(int type, File f) {
		// date is set to the type so the rows differ, e.g. 5 and 6.
		return Rows.log("type", type, "date", type, "message", f.getPath());
	}

	/** With DONTSHOW "0" delete asks: Cancel keeps all, OK deletes row and file, No keeps the file; a ticked box remembers OK as "1", No as "2". */
	@Test
	public void askedDeleteFollowsTheAnswer() throws Exception {
		File f5 = tmp.newFile(), f6 = tmp.newFile();
		int r5 = media(5, f5), r6 = media(6, f6);
		start("0");
		press(delete(r5), DialogInterface.BUTTON_NEGATIVE, true);
		assertNotNull(Rows.row(r5));
		assertTrue(f5.exists());
		// Cancel with the box ticked still leaves DONTSHOW at "0".
		assertEquals("0", prefs.getString("DONTSHOW", null));
		press(delete(r5), DialogInterface.BUTTON_POSITIVE, true);
		assertNull(Rows.row(r5));
		assertFalse(f5.exists());
		assertEquals("1", prefs.getString("DONTSHOW", null));
		// The screen is not restarted between deletes, so it must read DONTSHOW at delete time.
		dontshow("0");
		press(delete(r6), DialogInterface.BUTTON_NEUTRAL, true);
		assertNull(Rows.row(r6));
		assertTrue(f6.exists());
		assertEquals("2", prefs.getString("DONTSHOW", null));
	}

	/** DONTSHOW "1" deletes row, file and the linked calendar event unasked, "2" only the row; a call without recording is never asked about. */
	@Test
	public void rememberedChoiceDeletesUnasked() throws Exception {
		Uri events = Uri.parse("content://com.android.calendar/events");
		String other = Rows.insert(events, "title", "other").getLastPathSegment();
		File f7 = tmp.newFile(), f5 = tmp.newFile();
		// sync2 holds the _id of event x, which deleting r7 must remove while the other event
		// stays.
		int r7 = Rows.log("type", 7, "date", 1, "message", f7.getPath(), "sync2", Rows.insert(events, "title", "x").getLastPathSegment());
		int r5 = media(5, f5);
		int r2 = Rows.log("type", 2, "date", 3, "number", "555");
		start("1");
		assertNull(delete(r7));
		assertNull(Rows.row(r7));
		assertFalse(f7.exists());
		Cursor c = list.getContext().getContentResolver().query(events, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(other, c.getString(0));
		dontshow("2");
		assertNull(delete(r5));
		assertNull(Rows.row(r5));
		assertTrue(f5.exists());
		dontshow("0");
		// A call row has no file, so even with DONTSHOW "0" nothing is asked.
		assertNull(delete(r2));
		assertNull(Rows.row(r2));
	}
}
