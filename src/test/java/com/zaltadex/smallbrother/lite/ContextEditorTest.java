/*
 * Checks the context editor screen against the contexts table and the type2 column of the log. Its
 * buttons are driven with AlarmTest's press and idle helpers. Names typed into the editor's
 * dialogs are read back through ctx(), which looks a context up by its text, and the shown
 * selection through label().
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContextEditorTest {
	Application app = RuntimeEnvironment.getApplication();

	/** Preselect by _id, add, rename, delete (its entries detached); the active box shows the notice and stays off. */
	@Test
	public void editContexts() {
		int work = add("Work");
		int home = add("Home");
		ContextEditor a = Robolectric.buildActivity(ContextEditor.class,
				new Intent(app, ContextEditor.class).putExtra("_id", home)).setup().get();
		// The _id extra preselects that context.
		assertEquals("Home", label(a));
		AlarmTest.press(a, R.id.add);
		enter("Gym");
		assertEquals("Gym", label(a));
		int gym = ctx("Gym");
		AlarmTest.press(a, R.id.rename);
		enter("Sport");
		assertEquals("Sport", label(a));
		// Rename keeps the row's _id and changes only its text.
		assertEquals(gym, ctx("Sport"));
		assertEquals(-1, ctx("Gym"));
		int e1 = Rows.log("type", 2, "date", 1, "type2", gym);
		int e2 = Rows.log("type", 2, "date", 1, "type2", work);
		AlarmTest.press(a, R.id.delete);
		// Delete's dialog is confirmed without typing anything.
		enter(null);
		assertEquals(-1, ctx("Sport"));
		assertEquals(home, ctx("Home"));
		// Only the entry that pointed at the deleted context loses its type2; the other still
		// points at Work.
		assertTrue(Rows.row(e1).isNull(11));
		assertEquals(work, Rows.row(e2).getInt(11));
		assertEquals("Work", label(a));
		CheckBox cb = (CheckBox) a.findViewById(R.id.active_cont);
		cb.performClick();
		AlarmTest.idle();
		// The box does not stay ticked; a warning dialog is shown instead.
		assertFalse(cb.isChecked());
		assertEquals(app.getString(R.string.dialog_active_context_warn),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A context removed elsewhere while the editor was away: on return it shows the last one left. */
	@Test
	public void resumeAfterContextRemoved() {
		add("Work");
		int home = add("Home");
		ActivityController<ContextEditor> c = Robolectric.buildActivity(ContextEditor.class,
				new Intent(app, ContextEditor.class).putExtra("_id", home)).setup().pause();
		// Home is deleted while the editor is paused, so on resume the editor must show a context
		// that still exists.
		app.getContentResolver().delete(DBAdapter.CONTEXT_URI, "_id = " + home, null);
		assertEquals("Work", label(c.resume().get()));
	}

	private void enter(String s) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With null, the dialog's text is left as it is.
		if (s != null) ((EditText) d.findViewById(R.id.spin_text)).setText(s);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlarmTest.idle();
	}

	private static String label(ContextEditor a) {
		return ((TextView) a.findViewById(R.id.cont).findViewById(R.id.but_mid)).getText().toString();
	}

	private int ctx(String name) {
		Cursor c = app.getContentResolver().query(DBAdapter.CONTEXT_URI, null, "context = ?", new String[] {name}, null);
		// -1 means there is no context with that text.
		return c.moveToFirst() ? c.getInt(0) : -1;
	}

	private static int add(String name) {
		return Integer.parseInt(Rows.insert(DBAdapter.CONTEXT_URI, "context", name).getLastPathSegment());
	}
}
