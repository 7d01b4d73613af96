/*
 * Robolectric tests of what one launch of MainActivity leaves behind: the library section, the
 * drawer entries in order, a repeating alarm aimed at UpdateReceiver, a started DownloadService
 * and the first-run preferences. A second test seeds the database first and checks that the launch
 * fills in file names for rows that lack one.
 */
package com.dorvatix.edrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchShowsLibraryDrawerAlarmAndFirstRun() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof LibraryFragment);

		ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		// Order matters: position i of the adapter must show entries[i] and the count must match
		// exactly, so adding or moving a drawer entry means changing this array.
		String[] entries = {"Library", "Search", "Downloads", "Updates", "Settings", "Beta", "Purchase"};
		assertEquals(entries.length, drawer.getCount());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], ((TextView) drawer.getView(i, null, null)).getText().toString());

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm must repeat every 12 hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
		assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(UpdateReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Only the next recorded start is read, so DownloadService must be the first service still
		// in the queue after launch.
		assertEquals(DownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// The stored version must be exactly 109; a missing key reads as 0 and fails.
		assertEquals(109, activity.getSharedPreferences("version", 0).getInt("version", 0));
		SharedPreferences sources = activity.getSharedPreferences("sources", 0);
		// The first three source slots must hold MangaPlus.defaultSources in the same order.
		for (int i = 0; i < 3; i++)
			assertEquals(MangaPlus.defaultSources[i], sources.getInt("source" + i, 0));
	}

	@Test
	public void launchGivesRowsWithoutFileNameOneFromTheirName() {
		MangaDatabase db = new MangaDatabase(RuntimeEnvironment.getApplication());
		ContentValues row = new ContentValues();
		row.put("manga_name", "Fate/Zero: X");
		row.put("manga_file_name", "");
		// A raw insert skips addManga, so this row is stored with an empty file name.
		db.getWritableDatabase().insert("manga", null, row);
		// Naruto goes through addManga, so its file name is set normally and must come back
		// unchanged.
		db.addManga("Naruto", true, MangaPlus.SOURCE_MANGAPANDA, 0);
		db.close();

		// Only the launch runs between the inserts and the query, so the repair must happen during
		// MainActivity start-up.
		Robolectric.buildActivity(MainActivity.class).setup();
		db = new MangaDatabase(RuntimeEnvironment.getApplication());
		Cursor c = db.getWritableDatabase().query("manga", new String[] {"manga_file_name"}, null, null, null, null, "manga_name");
		assertTrue(c.moveToFirst());
		// The '/' and ':' each become '-' and the space is kept: "Fate/Zero: X" becomes
		// "Fate-Zero- X".
		assertEquals("Fate-Zero- X", c.getString(0));
		assertTrue(c.moveToNext());
		assertEquals("Naruto", c.getString(0));
		c.close();
		db.close();
	}
}
