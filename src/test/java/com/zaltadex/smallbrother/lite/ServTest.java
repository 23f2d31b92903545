/*
 * Tests Serv, the service that ActionLogger starts, by inserting records into Robolectric-backed
 * call log, SMS, contacts and media tables and reading the app's log back in date order. Records
 * inserted before the service starts must not be logged. Later ones become rows, each with a log
 * type, the contact name and photo where known, and a date, except those from a black-listed
 * number. The activity's list must follow the new rows.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.MediaStore;
import android.widget.ListView;
import host.PhoneData;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** New calls, SMS and images become log rows (contact name and photo added; black-listed numbers and records older than Serv left out) shown in the log. */
	@Test
	public void newRecordsBecomeLogRows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneData.register();
		Uri sms = Uri.parse("content://sms");
		Rows.insert(Calls.CONTENT_URI, "number", "111", "date", 1, "type", Calls.INCOMING_TYPE);
		// These two records predate the service, and neither appears among the expected rows.
		Rows.insert(sms, "address", "111", "date", 2, "body", "old", "type", 1);
		ActionLogger a = Robolectric.buildActivity(ActionLogger.class).setup().get();
		// The intent the activity used to start the service is taken from the application shadow;
		// the service is created and given one start command with start id 1.
		Robolectric.buildService(Serv.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		File png = tmp.newFile("p.png");
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] face = Files.readAllBytes(png.toPath());
		// This contact row for 555 carries the PNG bytes in data15, which later appear as the
		// logged call's blob.
		Rows.insert(Uri.parse("content://com.android.contacts/data/phones"), "contact_id", 7, "display_name", "Ann", "number", "555", "data15", face);
		// 666 is black-listed, so its call and its SMS produce no rows.
		new BlackList(app).addNumber("666", null, null);
		Rows.insert(Calls.CONTENT_URI, "number", "555", "date", 10, "duration", 3, "type", Calls.INCOMING_TYPE);
		Rows.insert(Calls.CONTENT_URI, "number", "666", "date", 11, "duration", 3, "type", Calls.INCOMING_TYPE);
		Rows.insert(Calls.CONTENT_URI, "number", "556", "date", 20, "duration", 3, "type", Calls.OUTGOING_TYPE);
		Rows.insert(sms, "address", "557", "date", 30, "body", "hi", "type", 1);
		Rows.insert(sms, "address", "666", "date", 31, "body", "spam", "type", 1);
		Rows.insert(sms, "address", "558", "date", 40, "body", "yo", "type", 2);
		// date_added is in seconds, so the image row's date is 50 * 1000 = 50000.
		Rows.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", png.getPath(), "date_added", 50);
		// Idling runs whatever the service does in response to these inserts.
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = app.getContentResolver().query(DBAdapter.CONTENT_URI, null, null, null, "date");
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) rows.add(c.getInt(1) + " " + c.getString(2) + " " + c.getString(4) + " " + c.getLong(3) + " " + c.getString(5));
		assertEquals(List.of("2 Ann 555 10 null", "3 null 556 20 null", "1 null 557 30 hi", "4 null 558 40 yo",
				"5 null null 50000 " + png.getPath()), rows);
		c.moveToFirst();
		// The first row by date is Ann's call, and column 6 holds her photo bytes unchanged.
		assertArrayEquals(face, c.getBlob(6));
		c.moveToLast();
		// The image row also gets a non-null blob in column 6.
		assertNotNull(c.getBlob(6));
		// The activity built before the records existed now lists all five rows.
		assertEquals(5, ((ListView) a.findViewById(R.id.smsListView)).getCount());
	}
}
