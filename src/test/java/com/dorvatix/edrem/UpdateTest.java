/*
 * Robolectric tests of series update tracking: UpdateFragment lists tracked series from the
 * database, UpdateService looks up newer chapters on the local site server and marks series
 * updateable, and a tap on an updateable row hands the next chapter to DownloadService.
 * Robolectric only records service starts, so runUpdateService takes the recorded UpdateService
 * intent and runs it, while DownloadService is bound through Host before each test. Every test
 * begins with One Piece and Naruto tracked, and main, once built, is torn down afterwards.
 */
package com.dorvatix.edrem;

import static com.dorvatix.edrem.Host.pages;
import static com.dorvatix.edrem.Host.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Application app;
	/**
	 * The bound service; its downloadItem queue shows what a tap asked to download.
	 */
	private DownloadService downloads;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startSites();
		downloads = Host.bindDownloadService();
		downloads.paused = true;
		MangaDatabase db = new MangaDatabase(app);
		// MangaPanda has four chapters of One Piece, Batoto three of Naruto.
		db.addAutoUpdate("One Piece", MangaPlus.SOURCE_MANGAPANDA, "", 2);
		db.addAutoUpdate("Naruto", MangaPlus.SOURCE_BATOTO, "101", 3);
		db.close();
	}

	@After
	public void tearDown() {
		if (main != null)
			main.pause().stop().destroy();
	}

	/**
	 * The host's part: runs the UpdateService that the app asked to start, until it is done.
	 */
	private void runUpdateService() throws Exception {
		// Other services, such as DownloadService, may be recorded first, so starts are skipped
		// until the UpdateService one.
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(UpdateService.class.getName()))
			started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		final MangaDatabase db = new MangaDatabase(app);
		// The lookup runs in the background; it is taken as done once One Piece turns updateable,
		// which the setUp data leads to.
		Host.waitFor(() -> updateable(db, "One Piece"));
		db.close();
	}

	private static boolean updateable(MangaDatabase db, String name) {
		Cursor c = db.getAutoUpdate();
		boolean result = false;
		// The last matching row decides, and a series with no row reads as false.
		while (c.moveToNext())
			if (c.getString(MangaDatabase.UPDATE_NAME).equals(name))
				result = c.getInt(MangaDatabase.UPDATE_UPDATEABLE) > 0;
		c.close();
		return result;
	}

	private UpdateFragment updates() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.FRAGMENT_UPDATE, 0);
		Host.waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof UpdateFragment);
		return (UpdateFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
	}

	private static View row(ListView list, int position) {
		// A fresh row view from the adapter shows current data rather than what the list last
		// drew.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void refreshFindsNewChapterAndTapQueuesIt() throws Exception {
		// MangaFox lists chapters 1, 2, 2.5 and 3 of Ah! My Goddess.
		MangaDatabase goddess = new MangaDatabase(app);
		goddess.addAutoUpdate("Ah! My Goddess", MangaPlus.SOURCE_MANGAFOX, "", 2);
		goddess.close();
		UpdateFragment updates = updates();
		final ListView list = (ListView) updates.getView().findViewById(R.id.listview);
		// Three rows: One Piece, Naruto and Ah! My Goddess.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("One Piece", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());

		updates.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// Refresh shows a dialog that stays up while the service runs.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		runUpdateService();
		Host.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// One Piece now reads three chapters and shows the download icon.
		assertEquals("Chapters: 3", ((TextView) row(list, 0).findViewById(R.id.description)).getText().toString());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.image_download).getVisibility());
		// Batoto has no chapter past the three stored, so Naruto stays as it was.
		assertEquals("Chapters: 3", ((TextView) row(list, 1).findViewById(R.id.description)).getText().toString());
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.image_download).getVisibility());
		// Asked with a Messenger, the service answers it rather than notifying.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(1));

		updates.onItemClick(list, null, 0, 0);
		assertEquals("One Piece", downloads.downloadItem.get(0).name);
		// Chapter 3, the one after the two stored, is queued.
		assertEquals(3, downloads.downloadItem.get(0).chapter);
		MangaDatabase db = new MangaDatabase(app);
		// The tap also clears the updateable flag and hides the icon.
		assertFalse(updateable(db, "One Piece"));
		db.close();
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.image_download).getVisibility());

		// Two chapters behind, the tap fetches the chapter after the two stored: 2.5, of four pages.
		updates.onItemClick(list, null, 2, 0);
		// The zip must be written and the queue emptied before its pages are counted.
		Host.waitFor(() -> zip("Ah! My Goddess", 3).exists() && downloads.downloadItem.isEmpty());
		assertEquals(4, pages(zip("Ah! My Goddess", 3)));
	}

	@Test
	public void tapBeforeTheDownloadServiceConnectsDoesNothing() throws Exception {
		MangaDatabase db = new MangaDatabase(app);
		db.updateAutoUpdate("One Piece", "");
		// Binding DownloadService now fails, so the fragment never gets a connection.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
		updates().onItemClick(null, null, 0, 0);
		assertTrue(downloads.downloadItem.isEmpty());
		// With no service, the tap queues nothing and One Piece stays updateable.
		assertTrue(updateable(db, "One Piece"));
		db.close();
	}

	@Test
	public void startDuringAWalkLeavesItToFinish() throws Exception {
		int[] answers = {0};
		// Replies are counted on the main looper, so they only land when it is idled.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				answers[0]++;
			}
		});
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
		service.startCommand(0, 1);
		// The second start, id 2, comes while the first lookup is still running and carries the
		// Messenger.
		service.withIntent(new Intent().putExtra("EXTRA_MESSENGER", messenger)).startCommand(0, 2);
		Host.waitFor(() -> answers[0] > 0);
		// Time for any lookup still under way to come back.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		// Exactly one reply: the start during the lookup did not begin a second one.
		assertEquals(1, answers[0]);
		MangaDatabase db = new MangaDatabase(app);
		assertTrue(updateable(db, "One Piece"));
		// Only One Piece has new chapters, so Naruto stays not updateable.
		assertFalse(updateable(db, "Naruto"));
		db.close();
	}

	@Test
	public void alarmRunsServiceThatNotifies() throws Exception {
		// Launching MainActivity schedules the alarm fired below.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sending the alarm's PendingIntent and idling delivers it to UpdateReceiver, whose
		// service start runUpdateService then picks up.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		runUpdateService();
		Host.waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) != null);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Started without a Messenger, the service posts notification 1 instead of replying.
		assertEquals("Updates available", shadowOf(notification).getContentText());
		assertTrue(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString().equals("One Piece"));
		// The notification's content intent carries UPDATE set to true.
		assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("UPDATE", false));
	}

	@Test
	public void selectedSeriesStopBeingTracked() throws Exception {
		UpdateFragment updates = updates();
		ListView list = (ListView) updates.getView().findViewById(R.id.listview);
		// A long click on row 1, Naruto, starts the action mode.
		updates.onItemLongClick(list, null, 1, 0);
		// aMode is private, so reflection fetches the action mode to reach its menu.
		Field field = UpdateFragment.class.getDeclaredField("aMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(updates);
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// Deleting asks for confirmation; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		MangaDatabase db = new MangaDatabase(app);
		assertFalse(db.isAutoUpdate("Naruto"));
		// Only the selected series stops being tracked.
		assertTrue(db.isAutoUpdate("One Piece"));
		db.close();
	}
}
