/*
 * Robolectric tests that insert rows into the app's log provider through Rows.log, build
 * ActionLogger, and then read the rendered rows of smsListView. One test sets a system date format
 * that SimpleDateFormat rejects and checks that the row still shows its date. The other test draws
 * each row's photo view onto a canvas and checks which drawable was painted. Rows are inserted
 * before start() so that the activity's first query already contains them.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogRowTest {

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper then
	 * runs any work the activity posted, so the list is filled before a caller reads it.
	 */
	private static ListView start() {
		ActionLogger a = Robolectric.buildActivity(ActionLogger.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a.findViewById(R.id.smsListView);
	}

	/** A system date format SimpleDateFormat refuses is rewritten (DateFormatterFix), so the row still shows its date. */
	@Test
	public void refusedDateFormatStillShowsDate() {
		String bad = "dd.MM.yyyy q";
		// This first confirms that the pattern really throws in SimpleDateFormat; otherwise the
		// date check below would prove nothing.
		try {
			new SimpleDateFormat(bad);
			fail();
		} catch (IllegalArgumentException e) {
		}
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.DATE_FORMAT, bad);
		// GregorianCalendar months are zero-based, so month 2 is March and the row's date is 4
		// March 2021, which reads 04.03.2021 under dd.MM.yyyy.
		Rows.log("type", 1, "date", new GregorianCalendar(2021, 2, 4, 10, 0).getTimeInMillis());
		String shown = ((TextView) start().getChildAt(0).findViewById(R.id.date)).getText().toString();
		assertTrue(shown, shown.startsWith("04.03.2021"));
	}

	/** The picture of each call and SMS row draws the marker of its kind. */
	@Test
	public void callAndSmsPicturesDrawTheirMarker() {
		int[] marks = {R.drawable.ic_in_sms, R.drawable.ic_in_call, R.drawable.ic_out_call, R.drawable.ic_out_sms};
		// Each type from 1 to 4 gets the same number as its date, so the type 4 row is the newest.
		for (int t = 1; t <= 4; t++) Rows.log("type", t, "date", t);
		ListView l = start();
		for (int i = 0; i < 4; i++) {
			View p = l.getChildAt(i).findViewById(R.id.photo);
			// The bitmap takes the photo view's laid-out size, and the shadow canvas records each
			// draw call, including the resource names of the drawables it drew.
			Canvas c = new Canvas(Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888));
			p.draw(c);
			String drawn = shadowOf(c).getDescription();
			// Rows come newest first, so row i has type 4-i and its marker is marks[3-i]; for
			// example, row 0 has type 4 and expects ic_out_sms.
			assertTrue(drawn, drawn.contains("resource:" + l.getResources().getResourceName(marks[3 - i])));
		}
	}
}
