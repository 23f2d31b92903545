/*
 * Robolectric tests of ActionLogger's log screen. Each test inserts log and context rows through
 * Rows, builds the activity with start(), and drives it the way a user would: tab buttons, items
 * of the kind dialog opened by but0, long-press row menus and options-menu items. It checks list
 * contents by row _id and dialog texts by string resource. The helpers after the tests share the
 * field a, which start() sets, so start must run before any helper that reads a. Each action
 * helper idles the main looper, so lists and dialogs have caught up before the next assertion.
 */
package com.zaltadex.smallbrother.lite;

import static android.content.DialogInterface.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import host.PhoneData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {

	/**
	 * The activity under test; start() replaces it, and most helpers read views and the shadow
	 * from it.
	 */
	private ActionLogger a;

	@Before
	public void phone() {
		PhoneData.register();
	}

	/** Rows newest first with note, date, and reminder/context markers only when set. */
	@Test
	public void logNewestFirst() {
		// The older row gets a note, a date2 just after its date, mark 0 and a type2, so it
		// carries every marker. The image row gets none of these.
		long d = 1300000000000L;
		int old = Rows.log("type", 2, "date", d, "note", "call Ann", "date2", d + 5, "mark", 0, "type2", 1);
		int img = Rows.log("type", 5, "date", d + 1000);
		start(null);
		// img has the later date (d + 1000), so it is listed first.
		assertEquals(asList(img, old), ids(list()));
		View r0 = row(list(), 0), r1 = row(list(), 1);
		assertEquals("call Ann", text(r1, R.id.name));
		// A row without a note hides its name view instead of showing it empty.
		assertEquals(View.GONE, r0.findViewById(R.id.name).getVisibility());
		assertEquals(date(d), text(r1, R.id.date));
		assertEquals(2, ((picView) r1.findViewById(R.id.photo)).type);
		for (int id : new int[] {R.id.date3, R.id.date4}) {
			assertEquals(View.VISIBLE, r1.findViewById(id).getVisibility());
			assertEquals(View.GONE, r0.findViewById(id).getVisibility());
		}
		// A non-empty log opens no startup dialog, unlike the fresh install below.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** An empty log shows the new-user notice, then on OK the free-edition notice. */
	@Test
	public void freshInstallNotices() {
		start(null);
		AlertDialog d = last();
		assertEquals(str(R.string.dialog_new_user), shadowOf(d).getMessage());
		// Pressing the negative button closes the new-user notice, and the free-edition notice
		// then becomes the newest dialog.
		press(d, BUTTON_NEGATIVE);
		assertTrue(last().isShowing());
		assertEquals(str(R.string.dialog_lite_version), shadowOf(last()).getMessage());
	}

	/** Each kind keeps only its types, switches the button picture; images/audio/video show the notice. */
	@Test
	public void kindFilter() {
		// The array is indexed by type, so slot 0 stays unused.
		int[] id = new int[8];
		for (int t = 1; t <= 7; t++) id[t] = Rows.log("type", t, "date", 1000 + t);
		start(null);
		// kinds[k] lists the types that kind item k keeps, and pics[k] is the button picture
		// expected for it. Item 0 keeps all seven types.
		String[] kinds = {"1234567", "23", "14", "5", "6", "7"};
		int[] pics = {R.drawable.ic_switch_but, R.drawable.ic_switch_but2, R.drawable.ic_switch_but3,
				R.drawable.ic_switch_but4, R.drawable.ic_switch_but5, R.drawable.ic_switch_but6};
		// Counting down means the loop ends on item 0, which shows every type again.
		for (int k = 5; k >= 0; k--) {
			choose(k);
			List<Integer> want = new ArrayList<>();
			// The expected ids run newest first: type 7 has date 1007 and leads. For k = 1 this
			// gives [id[3], id[2]].
			for (int t = 7; t >= 1; t--) if (kinds[k].contains("" + t)) want.add(id[t]);
			assertEquals(want, ids(list()));
			// Comparing constant states checks for the same drawable resource, since getDrawable
			// returns a new object each time.
			assertEquals(a.getResources().getDrawable(pics[k]).getConstantState(),
					a.findViewById(R.id.but0).getBackground().getConstantState());
			AlertDialog n = last();
			// Only items 3 to 5 must leave the free-edition notice showing. For the other items,
			// last() may be an older, closed dialog or one with another message, which is why the
			// check needs both conditions.
			assertEquals(k >= 3, n.isShowing() && str(R.string.dialog_lite_version).equals(shadowOf(n).getMessage()));
			// Closing the dialog here means a notice left over from this pass cannot satisfy the
			// next one.
			n.dismiss();
		}
	}

	/** Reminders tab: only rows with date2, earliest first, selection on the first pending; filter applies. */
	@Test
	public void remindersTab() {
		// This row has no date2, so the reminders tab leaves it out.
		Rows.log("type", 3, "date", 9);
		int r1 = Rows.log("type", 2, "date", 1, "date2", 3000, "mark", 1);
		int r2 = Rows.log("type", 1, "date", 2, "date2", 1000, "mark", 1);
		int r3 = Rows.log("type", 3, "date", 3, "date2", 4000, "mark", 0);
		int r4 = Rows.log("type", 2, "date", 4, "date2", 2000, "mark", 0);
		start(null);
		click(R.id.but2);
		// Reminders are sorted by date2 ascending: 1000 (r2), 2000 (r4), 3000 (r1), 4000 (r3).
		assertEquals(asList(r2, r4, r1, r3), ids(list()));
		// Position 1 is r4, the earliest reminder with mark 0, so mark 0 is what counts as pending
		// here.
		assertEquals(1, list().getSelectedItemPosition());
		assertEquals(date(1000), text(row(list(), 0), R.id.date));
		// Item 1 keeps types 2 and 3, so r2 (type 1) drops out. The newest dialog is closed
		// afterwards.
		choose(1);
		last().dismiss();
		assertEquals(asList(r4, r1, r3), ids(list()));
	}

	/** Contexts tab from the launcher intent: counts under the filter, tap expands, long press edits. */
	@Test
	public void contextsTab() {
		// The provider is switched to one that records every cursor it returns, so the end of the
		// test can see which cursors are still open.
		Rows.trackCursors();
		int work = ctx("Work"), home = ctx("Home");
		int c1 = Rows.log("type", 2, "date", 1, "type2", work);
		int s1 = Rows.log("type", 1, "date", 2, "type2", work);
		Rows.log("type", 3, "date", 3, "type2", home);
		Rows.log("type", 2, "date", 4);
		// This extra makes the activity open on the contexts tab.
		start(new Intent(Intent.ACTION_MAIN).putExtra("com.zaltadex.smallbrother.lite.locationevent", true));
		// Only the two contexts are listed; the log row without a type2 adds no entry.
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Work", text(row(list(), 0), R.id.cont_name));
		// Work holds c1 and s1, so its count reads 2.
		assertEquals(" (2)", text(row(list(), 0), R.id.cont_count));
		choose(2);
		// Filter item 2 keeps types 1 and 4. Work then counts only s1, and Home's type 3 row no
		// longer counts, leaving it at 0.
		assertEquals(" (1)", text(row(list(), 0), R.id.cont_count));
		assertEquals(" (0)", text(row(list(), 1), R.id.cont_count));
		choose(0);
		ListView l = list();
		View work0 = row(l, 0);
		// Clicking a context row expands it and shows its own nested list, sms2ListView.
		l.performItemClick(work0, 0, 0);
		idle();
		ListView l2 = work0.findViewById(R.id.sms2ListView);
		assertEquals(View.VISIBLE, l2.getVisibility());
		// The nested list also runs newest first: s1 (date 2) comes before c1 (date 1).
		assertEquals(asList(s1, c1), ids(l2));
		longPress(l, 1);
		// Position 1 is Home, and a long press starts ContextEditor with Home's _id.
		assertEquals(home, editor().getIntExtra("_id", -1));
		// The still-open cursors must be exactly the activity's fields cont and c, in that order.
		// Every other cursor the provider handed out must have been closed.
		assertEquals(asList(a.cont, a.c), Rows.open());
	}

	/** New log rows while the contexts tab shows leave its list in place. */
	@Test
	public void contextsTabKeptOnLogChange() {
		ctx("Work");
		Rows.log("type", 2, "date", 1);
		start(null);
		// but3 switches to the contexts tab.
		click(R.id.but3);
		for (int d = 2; d < 4; d++) {
			// Each insert changes the log while the contexts tab is shown, and idling lets the
			// activity react to the change.
			Rows.log("type", 2, "date", d);
			idle();
		}
		// The list still holds the one context row instead of log rows.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Work", text(row(list(), 0), R.id.cont_name));
	}

	/** Clear-log dialog: No keeps all, "keep pending" keeps mark 0 rows, OK deletes all. */
	@Test
	public void clearLog() {
		// p is a pending reminder (mark 0), f is a reminder with mark 1, and n has no reminder.
		int p = Rows.log("type", 2, "date", 1, "date2", 5, "mark", 0);
		int f = Rows.log("type", 2, "date", 2, "date2", 5, "mark", 1);
		int n = Rows.log("type", 1, "date", 3);
		start(null);
		int[] buttons = {BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE};
		// These are the expected ids after each press in turn. The negative button keeps all three
		// newest first, the neutral button keeps only p, and the positive button removes what is
		// left.
		List<?>[] left = {asList(n, f, p), asList(p), asList()};
		for (int i = 0; i < 3; i++) {
			shadowOf(a).clickMenuItem(R.id.delete_all);
			idle();
			assertEquals(str(R.string.delete_alert), shadowOf(last()).getMessage());
			press(last(), buttons[i]);
			assertEquals(left[i], ids(list()));
		}
		// The provider is queried directly, so the rows are really gone and not merely hidden from
		// the list.
		assertEquals(0, log().getCount());
	}

	/** A call row's menu deletes, dials, texts, opens contact, shares and toggles the black list. */
	@Test
	public void callRowMenu() {
		int id = Rows.log("type", 2, "date", 1, "number", "5551234", "name", "Ann");
		start(null);
		String bl = str(R.string.alert_bl);
		assertEquals(asList(str(R.string.alert_delete), str(R.string.alert_call), str(R.string.alert_sms),
				str(R.string.alert_cont), str(R.string.alert_share), bl), menuOf(0));
		// These are the intent actions expected from menu items 1 to 4, in order.
		String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_INSERT, Intent.ACTION_SEND};
		for (int i = 1; i <= 4; i++) {
			// The menu is opened again by a long press on every pass.
			menuOf(0);
			shadowOf(last()).clickOnItem(i);
			idle();
			Intent s = shadowOf(a).getNextStartedActivity();
			assertEquals(actions[i - 1], s.getAction());
			// Dialing uses the row's number as a tel: URI.
			if (i == 1) assertEquals(Uri.parse("tel:5551234"), s.getData());
		}
		// Item 5 toggles: the first click changes its label to alert_bl_r, and the second click
		// restores alert_bl.
		for (String label : new String[] {str(R.string.alert_bl_r), bl}) {
			menuOf(0);
			shadowOf(last()).clickOnItem(5);
			idle();
			assertEquals(label, menuOf(0).get(5));
			// menuOf left a new menu dialog open, so it is closed before the next pass.
			last().dismiss();
		}
		menuOf(0);
		shadowOf(last()).clickOnItem(0);
		idle();
		assertEquals(asList(), ids(list()));
		// Rows.row gives null once the row has been deleted from the provider.
		assertNull(Rows.row(id));
	}

	/** The recording entry only for an existing path file; image rows get delete/share/open file. */
	@Test
	public void recordingAndImageMenus() throws Exception {
		File rec = File.createTempFile("rec", ".3gp"), img = File.createTempFile("img", ".jpg");
		rec.deleteOnExit();
		img.deleteOnExit();
		// The dates 3, 2 and 1 place these rows at positions 0, 1 and 2. Row 0's path exists, so
		// its menu gets the recording entry as item 5 (seven items). Row 1's path with an added x
		// does not exist, so its menu has six items.
		Rows.log("type", 3, "date", 3, "number", "1", "path", rec.getPath());
		Rows.log("type", 3, "date", 2, "number", "2", "path", rec.getPath() + "x");
		Rows.log("type", 5, "date", 1, "message", img.getPath());
		start(null);
		assertEquals(str(R.string.alert_rec), menuOf(0).get(5));
		assertEquals(7, menuOf(0).size());
		assertEquals(6, menuOf(1).size());
		assertEquals(asList(str(R.string.alert_delete), str(R.string.alert_share), str(R.string.alert_file)), menuOf(2));
		// Item 2 of the image menu starts an activity on a file URI built from the path stored in
		// message.
		shadowOf(last()).clickOnItem(2);
		idle();
		assertEquals(Uri.fromFile(img), shadowOf(a).getNextStartedActivity().getData());
	}

	/** Robolectric's showDialog skips Android's dialog onCreate and the re-prepare on each show. */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		/**
		 * The activity this shadow is attached to; the reflector below calls into it.
		 */
		@RealObject Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector calls Activity's own showDialog instead of this shadow's code.
			// Android's onCreateDialog and onPrepareDialog therefore run as they would on a
			// device.
			return reflector(Direct.class, real).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	/** About: page 0 with the full-edition link, next to pages 1 and 2 (no next there), back returns. */
	@Test
	@Config(shadows = RealDialogs.class)
	public void aboutPages() {
		start(null);
		shadowOf(a).clickMenuItem(R.id.about);
		idle();
		AlertDialog d = last();
		Button back = d.getButton(BUTTON_POSITIVE), next = d.getButton(BUTTON_NEUTRAL);
		// Each page's text is read from the manmsg view inside the dialog window.
		assertEquals(str(R.string.manual0), text(d.getWindow().getDecorView(), R.id.manmsg));
		assertEquals(str(R.string.but_gopro), back.getText().toString());
		// On page 0 the positive button carries the full-edition label and starts a view of
		// app_pro_site.
		press(d, BUTTON_POSITIVE);
		assertEquals(Uri.parse(str(R.string.app_pro_site)), shadowOf(a).getNextStartedActivity().getData());
		// The steps go next to page 1, next to page 2, then back to page 1. The next button is
		// hidden only on page 2 (i == 1).
		int[] pages = {R.string.manual1, R.string.manual2, R.string.manual1};
		int[] steps = {BUTTON_NEUTRAL, BUTTON_NEUTRAL, BUTTON_POSITIVE};
		for (int i = 0; i < 3; i++) {
			press(d, steps[i]);
			assertTrue(d.isShowing());
			assertEquals(str(pages[i]), text(d.getWindow().getDecorView(), R.id.manmsg));
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, next.getVisibility());
		}
		// Once past page 0, the positive button's label is "back".
		assertEquals("back", back.getText().toString());
	}

	/** In the contexts tab the first menu item reads "Edit contexts" and opens ContextEditor. */
	@Test
	public void contextsMenuItem() {
		start(null);
		click(R.id.but3);
		// A RoboMenu built here lets the test call onPrepareOptionsMenu again after each tab
		// switch and read the titles.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		assertEquals(str(R.string.but_cont_red), m.getItem(0).getTitle().toString());
		// In the contexts tab, the delete_all item starts ContextEditor with no extras instead of
		// the clear dialog.
		shadowOf(a).clickMenuItem(R.id.delete_all);
		idle();
		assertNull(editor().getExtras());
		// but1 goes back to the log tab, where item 0 reads delete_all again.
		click(R.id.but1);
		a.onPrepareOptionsMenu(m);
		assertEquals(str(R.string.delete_all), m.getItem(0).getTitle().toString());
	}

	private void start(Intent i) {
		a = Robolectric.buildActivity(ActionLogger.class, i).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String date(long t) {
		// This rebuilds the row's date format: day, short month, and 24-hour or 12-hour time
		// depending on the device setting.
		return new SimpleDateFormat("dd MMM " + (DateFormat.is24HourFormat(a) ? "HH:mm" : "hh:mm a")).format(new Date(t));
	}

	private ListView list() {
		return a.findViewById(R.id.smsListView);
	}

	private static View row(ListView l, int i) {
		// Passing a null convertView makes the adapter build a fresh row, so rows that were never
		// laid out can be read too.
		return l.getAdapter().getView(i, null, l);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<Integer> ids(ListView l) {
		List<Integer> r = new ArrayList<>();
		// Column 0 of each cursor item is read as the row _id. A list without an adapter yields an
		// empty list.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) r.add(((Cursor) l.getAdapter().getItem(i)).getInt(0));
		return r;
	}

	private static AlertDialog last() {
		// This is the newest dialog created, which may already be closed; callers check isShowing
		// where that matters.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private void choose(int item) {
		// but0 opens the kind dialog, and clicking item selects that kind.
		click(R.id.but0);
		shadowOf(last()).clickOnItem(item);
		idle();
	}

	private static void longPress(ListView l, int pos) {
		// The listener is called directly with a null view and id 0, so the row does not need to
		// be laid out.
		l.getOnItemLongClickListener().onItemLongClick(l, null, pos, 0);
		idle();
	}

	/**
	 * This returns the item labels of the menu dialog the long press opened, and leaves that
	 * dialog open.
	 */
	private List<String> menuOf(int pos) {
		longPress(list(), pos);
		List<String> r = new ArrayList<>();
		for (CharSequence s : shadowOf(last()).getItems()) r.add(s.toString());
		return r;
	}

	private Intent editor() {
		// This consumes the next started activity, so each call checks a different start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ContextEditor.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static int ctx(String name) {
		// The new context's _id is the last path segment of the URI the insert returns.
		return Integer.parseInt(Rows.insert(DBAdapter.CONTEXT_URI, "context", name).getLastPathSegment());
	}

	private static Cursor log() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(DBAdapter.CONTENT_URI, null, null, null, null);
	}
}
