package com.dorvatix.edrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
		String[] entries = {"Library", "Search", "Downloads", "Updates", "Settings", "Beta", "Purchase"};
		assertEquals(entries.length, drawer.getCount());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], ((TextView) drawer.getView(i, null, null)).getText().toString());

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(UpdateReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		assertEquals(DownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		assertEquals(109, activity.getSharedPreferences("version", 0).getInt("version", 0));
		SharedPreferences sources = activity.getSharedPreferences("sources", 0);
		for (int i = 0; i < 3; i++)
			assertEquals(MangaPlus.defaultSources[i], sources.getInt("source" + i, 0));
	}
}
