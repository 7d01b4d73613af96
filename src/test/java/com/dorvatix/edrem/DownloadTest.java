/*
 * Robolectric tests that drive MangaInfo, MainActivity's downloads screen and DownloadService
 * against the test sites server started by Host. They check the chapter zips, database rows and
 * preferences that are left behind. setUp gives each test a fresh service that the app's
 * bindService calls reach. The tests switch the shadow network off to keep queued items from
 * starting. Work runs on the service's worker thread and reaches the UI through the main looper,
 * so the tests wait with Host.waitFor.
 */
package com.dorvatix.edrem;

import static com.dorvatix.edrem.Host.pages;
import static com.dorvatix.edrem.Host.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Context app;
	/**
	 * Created in setUp; MangaInfo and the downloads screen reach this same instance through
	 * bindService.
	 */
	private DownloadService service;
	/**
	 * The sites server's port, used to point http.proxyPort back at it after a test swaps the
	 * proxy.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		port = Host.startSites();
		service = Host.bindDownloadService();
	}

	/**
	 * Without a network DownloadService keeps its queue and starts no download.
	 */
	private void online(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connected)
			shadowOf(manager).setActiveNetworkInfo(network);
		else {
			// Remembers the current network so online(true) can restore it. online(true) is
			// meaningful only after an online(false); otherwise it sets whatever network was last
			// saved, which may be null.
			network = manager.getActiveNetworkInfo();
			shadowOf(manager).setActiveNetworkInfo(null);
		}
	}

	/**
	 * Shared between online calls and null until the first online(false).
	 */
	private NetworkInfo network;

	/**
	 * Builds MangaInfo through its whole start-up lifecycle with the given name, manga and source
	 * extras. It returns once the listing has loaded.
	 */
	private MangaInfo info(String name, String manga, int source) throws Exception {
		Intent intent = new Intent().putExtra("name", name).putExtra("manga", manga).putExtra("source", source);
		final MangaInfo info = Robolectric.buildActivity(MangaInfo.class, intent).setup().get();
		// setup() returns before the listing arrives, so the wait ends only once the adapter has
		// been set.
		Host.waitFor(() -> info.adapter != null);
		return info;
	}

	@Test
	public void infoListsChaptersQueuesTrackingAndOpensDownloaded() throws Exception {
		MangaInfo info = info("One Piece", "one-piece", MangaPlus.SOURCE_MANGAPANDA);
		assertTrue(((TextView) info.findViewById(R.id.description)).getText().toString().startsWith("A boy made of rubber"));
		// Four chapters and, the series being ongoing, the tracking row.
		assertEquals(5, info.adapter.getCount());
		assertEquals("Chapter 2 : The Straw Hat", ((TextView) info.adapter.getView(1, null, null)).getText().toString());

		// Position 1 is chapter 2. Tapping a chapter that is not downloaded queues it, which sets
		// its state to 1 straight away.
		info.onItemClick(null, null, 1, 0);
		assertEquals("Adding chapter 2 to download queue", ShadowToast.getTextOfLatestToast());
		assertEquals(1, info.chapters.get(1).state);
		// Both conditions must hold, so the database row and the page count are checked only after
		// the service has finished with the item.
		Host.waitFor(() -> zip("One Piece", 2).exists() && service.downloadItem.isEmpty());
		assertEquals(3, pages(zip("One Piece", 2)));
		MangaDatabase db = new MangaDatabase(app);
		// Files are keyed by series and zip name, with chapter 2 stored as Chapter 002.zip.
		Cursor file = db.getFile("One Piece", "Chapter 002.zip");
		assertTrue(file.moveToFirst());
		file.close();

		// Position 4 is the tracking row after the four chapters, and each tap toggles auto
		// update.
		info.onItemClick(null, null, 4, 0);
		assertTrue(db.isAutoUpdate("One Piece"));
		info.onItemClick(null, null, 4, 0);
		assertFalse(db.isAutoUpdate("One Piece"));
		db.close();

		// Back on the screen the chapter shows as downloaded, and a tap opens the reader on it.
		info.onPause();
		info.onResume();
		// The state is read again on resume, so the queued 1 is now 2.
		assertEquals(2, info.chapters.get(1).state);
		// A tap on a downloaded chapter opens the reader instead of queueing the chapter again.
		info.onItemClick(null, null, 1, 0);
		Intent reader = shadowOf(info).getNextStartedActivity();
		assertEquals(MangaSliderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(zip("One Piece", 2).getPath(), reader.getStringExtra("ZIPFILE"));
	}

	@Test
	public void downloadAllAsksThenQueuesEveryMissingChapterByItsNumber() throws Exception {
		MangaInfo info = info("Fairy Tail", "fairy-tail-r103", MangaPlus.SOURCE_BATOTO);
		// Numbered from 2 rather than by position, as a listing that lacks chapter 1 is.
		for (Chapter chapter : info.chapters)
			chapter.number++;
		// Download all asks first; nothing is queued until the positive button is pressed.
		info.onOptionsItemSelected(new RoboMenuItem(R.id.downloadAll));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download 2 chapters?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Chapter 3 is the last one queued, so its zip together with an empty queue means both
		// downloads are done.
		Host.waitFor(() -> zip("Fairy Tail", 3).exists() && service.downloadItem.isEmpty());
		// Batoto's chapter 1 has four pages, chapter 2 three.
		assertEquals(4, pages(zip("Fairy Tail", 2)));
		assertEquals(3, pages(zip("Fairy Tail", 3)));
		// Zip names follow the shifted numbers while the pages follow the site's chapters. The
		// four-page first chapter therefore lands in Chapter 002.zip, and no file is named 001.
		assertFalse(zip("Fairy Tail", 1).exists());
	}

	@Test
	public void stateSavedWhileLoadingFetchesAgain() throws Exception {
		// A saved state whose info is null, as when the activity was saved before its listing
		// arrived.
		Bundle state = new Bundle();
		state.putString("manga_name", "One Piece");
		state.putString("manga_info", null);
		Intent intent = new Intent().putExtra("name", "One Piece").putExtra("manga", "one-piece").putExtra("source", MangaPlus.SOURCE_MANGAPANDA);
		// setup(state) hands the bundle to onCreate, which has to fetch again rather than show
		// null info.
		MangaInfo info = Robolectric.buildActivity(MangaInfo.class, intent).setup(state).get();
		Host.waitFor(() -> info.chapters != null);
		// The same count as a fresh load: four chapters plus the tracking row.
		assertEquals(5, info.adapter.getCount());
	}

	@Test
	public void downloadsScreenListsQueueUntilDone() throws Exception {
		// Pause tapped before the service has connected does nothing.
		assertTrue(new DownloadsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_pause)));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Offline, so the three adds stay queued in the order given: chapters 3, 1, 2.
		online(false);
		service.addDownload("Naruto", 3, "10103", MangaPlus.SOURCE_BATOTO);
		service.addDownload("Naruto", 1, "10101", MangaPlus.SOURCE_BATOTO);
		service.addDownload("Naruto", 2, "10102", MangaPlus.SOURCE_BATOTO);
		// Paused as well, so coming back online starts nothing until resume.
		service.pause();
		online(true);
		((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.FRAGMENT_DOWNLOAD, 0);
		Host.waitFor(() -> main.get().findViewById(R.id.listview) != null);
		ListView list = (ListView) main.get().findViewById(R.id.listview);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		// Row 0 is the first chapter added, chapter 3; the queue keeps insertion order, not
		// chapter order.
		assertEquals("Naruto (Chapter 3)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Downloads Paused", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
		// Removal confirmed after the queue changed takes the row that was tapped.
		list.performItemClick(null, 2, 0);
		// The tapped row 2 holds chapter 2. Removing index 1 (chapter 1) moves chapter 2 to index
		// 1, and the confirmed removal must still take chapter 2, leaving only chapter 3.
		service.removeDownload(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted before the size is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, service.downloadItem.size());
		Host.waitFor(() -> list.getAdapter().getCount() == 1);

		// Resuming starts the one item left, chapter 3.
		service.resume();
		Host.waitFor(() -> service.downloadItem.isEmpty());
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		// Batoto's chapter 3 of Naruto has four pages.
		assertEquals(4, pages(zip("Naruto", 3)));
		// Runs the rest of the activity's lifecycle before the test ends.
		main.pause().stop().destroy();
	}

	@Test
	public void chapterStatesFollowDatabaseZipsAndQueueOnEverySource() throws Exception {
		// Each row is a source number and the manga key used for that source.
		String[][] sources = {{"4", "naruto"}, {"2", "naruto-r101"}, {"1", ""}};
		for (String[] source : sources) {
			MangaDatabase db = new MangaDatabase(app);
			// Chapter 1 is a row marked finished plus an empty zip on disk, which should read as
			// state 3.
			db.addFile("Naruto", "Chapter 001.zip");
			db.updateFile("Naruto", "Chapter 001.zip", true);
			// Chapter 2 is a row with no zip behind it.
			db.addFile("Naruto", "Chapter 002.zip");
			db.close();
			zip("Naruto", 1).getParentFile().mkdirs();
			new FileOutputStream(zip("Naruto", 1)).close();
			// The downloads preferences now hold a queue of one entry, chapter 3 of Naruto.
			app.getSharedPreferences("downloads", 0).edit().clear().putBoolean("empty", false)
			.putString("name0", "Naruto").putInt("chapter0", 3).commit();
			// The bound service restores that queue; offline it downloads nothing meanwhile.
			online(false);

			MangaInfo info = info("Naruto", source[1], Integer.parseInt(source[0]));
			// The source string is the failure message, naming the source whose assertion broke.
			assertEquals(source[0], 3, info.chapters.get(0).state);
			// Chapter 2's zip is missing, so its row goes and it counts as not downloaded.
			assertEquals(source[0], 0, info.chapters.get(1).state);
			// Chapter 3 is in the restored queue, so it shows as queued.
			assertEquals(source[0], 1, info.chapters.get(2).state);
			db = new MangaDatabase(app);
			Cursor c = db.getFile("Naruto", "Chapter 002.zip");
			// The row whose zip was missing has been deleted from the database.
			assertFalse(source[0], c.moveToFirst());
			c.close();
			db.close();
			// Back online before the next source, because online(false) saves the network, and it
			// would save null if called while already offline.
			online(true);
		}
	}

	@Test
	public void queueIsKeptAndRestoredAfterRestart() throws Exception {
		online(false);
		service.addDownload("Fairy Tail", 1, "", MangaPlus.SOURCE_MANGAPANDA);
		service.addDownload("Fairy Tail", 2, "", MangaPlus.SOURCE_MANGAPANDA);
		// Ends the first service; the new instance gets the queue only from what this one stored.
		service.onDestroy();

		DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
		// recheck loads the stored queue in its original order, so index 1 is chapter 2.
		restarted.recheck();
		assertEquals(2, restarted.downloadItem.size());
		assertEquals(2, restarted.downloadItem.get(1).chapter);
		online(true);
		restarted.resume();
		Host.waitFor(() -> restarted.downloadItem.isEmpty());
		assertTrue(zip("Fairy Tail", 1).exists());
		assertTrue(zip("Fairy Tail", 2).exists());
		// Once the queue drains, the stored copy is cleared completely.
		assertTrue(app.getSharedPreferences("downloads", 0).getAll().isEmpty());
	}

	@Test
	public void removingTheRunningDownloadMovesOn() throws Exception {
		service.addDownload("One Piece", 3, "", MangaPlus.SOURCE_MANGAPANDA);
		service.addDownload("One Piece", 4, "", MangaPlus.SOURCE_MANGAPANDA);
		// Removed as soon as its first page is in, while the rest are still fetched.
		for (long end = System.currentTimeMillis() + 20000; service.downloadItem.get(0).file < 1 && System.currentTimeMillis() < end; )
			Thread.yield();
		// Removing index 0 while its worker is partway through the chapter must stop that worker
		// and move on to chapter 4.
		service.removeDownload(0);
		assertEquals(4, service.downloadItem.get(0).chapter);
		Host.waitFor(() -> service.downloadItem.isEmpty());
		// The partly fetched chapter 3 is never zipped.
		assertFalse(zip("One Piece", 3).exists());
		assertEquals(3, pages(zip("One Piece", 4)));
		// No loose page of the stopped chapter is left in the files folder.
		assertFalse(new File(app.getFilesDir(), "001.jpg").exists());
	}

	@Test
	public void stoppedWorkerLeavesTheNextOneInPlace() throws Exception {
		// DownloadService keeps its worker in a private field with no accessor, so reflection
		// reads it.
		Field worker = DownloadService.class.getDeclaredField("thread");
		worker.setAccessible(true);
		// The site has neither chapter, so each keeps its worker waiting between tries.
		service.addDownload("One Piece", 9, "", MangaPlus.SOURCE_MANGAPANDA);
		service.addDownload("One Piece", 10, "", MangaPlus.SOURCE_MANGAPANDA);
		// Gives the first worker time to start before it is captured.
		Thread.sleep(300);
		Thread stopped = (Thread) worker.get(service);
		// Removing the running item replaces the worker, and next is read right after.
		service.removeDownload(0);
		Thread next = (Thread) worker.get(service);
		// Waits up to 5 s for the old worker to end. As it ends, it must not clear or replace the
		// field that now holds next.
		stopped.join(5000);
		assertEquals(next, worker.get(service));
		// Removes the remaining item so no worker keeps retrying after the test.
		service.removeDownload(0);
	}

	@Test
	public void failedArchivePausesDownloads() throws Exception {
		// A file where the series folder should be makes the zip fail.
		new File(MangaPlus.getStorageLocation(app)).mkdirs();
		new FileOutputStream(MangaPlus.getStorageLocation(app) + "Kimi ni Todoke").close();
		service.addDownload("Kimi ni Todoke", 1, "", MangaPlus.SOURCE_MANGAPANDA);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The worker sets paused before it posts the notice.
		Host.waitFor(() -> service.paused && shadowOf(notifications).getNotification(0) != null
				&& "Downloads Paused".equals(shadowOf(shadowOf(notifications).getNotification(0)).getContentText()));
		assertTrue(service.paused);
		// The chapter whose archive failed stays queued.
		assertEquals(1, service.downloadItem.size());
		assertEquals("Downloads Paused", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
	}

	@Test
	public void failingPageIsRetriedAfterAWaitUntilItLoads() throws Exception {
		// Each row gives the series, the chapter code and the source number.
		String[][] downloads = {{"Kimi ni Todoke", "", "4"}, {"Naruto", "10101", "2"}};
		for (String[] download : downloads) {
			// A proxy that drops every connection and counts them.
			ServerSocket dropping = new ServerSocket(0);
			AtomicInteger tries = new AtomicInteger();
			new Thread(() -> {
				try {
					while (true) {
						// Every accepted connection is closed at once, so every page request
						// fails.
						dropping.accept().close();
						tries.incrementAndGet();
					}
				} catch (IOException e) {
				}
			}).start();
			// Sends the app's HTTP through the dropping socket instead of the sites server.
			System.setProperty("http.proxyPort", Integer.toString(dropping.getLocalPort()));
			service.addDownload(download[0], 1, download[1], Integer.parseInt(download[2]));
			// After 1.5 s the chapter must still be queued, since every try has failed.
			Thread.sleep(1500);
			assertEquals(1, service.downloadItem.size());
			// Fewer than 10 tries in 1.5 s shows that the worker waits between attempts rather
			// than retrying at once.
			assertTrue(download[0] + " tried " + tries.get() + " times", tries.get() < 10);
			dropping.close();
			// Points the proxy back at the sites server; the waiting worker then completes the
			// chapter.
			System.setProperty("http.proxyPort", Integer.toString(port));
			Host.waitFor(() -> service.downloadItem.isEmpty());
			// Chapter 1 has four pages on every site.
			assertEquals(4, pages(zip(download[0], 1)));
		}
	}

	@Test
	public void decimalMangaFoxChapterIsFetchedByItsCode() throws Exception {
		// A locale whose decimal separator is a comma.
		Locale.setDefault(Locale.GERMANY);
		MangaInfo info = info("Ah! My Goddess", "", MangaPlus.SOURCE_MANGAFOX);
		// The code keeps the site's dot even though this locale writes decimals with a comma.
		assertEquals("2.5", info.chapters.get(2).code);
		// Position 2 carries number 3, so its zip is Chapter 003.zip, but its pages are fetched by
		// code 2.5.
		info.onItemClick(null, null, 2, 0);
		Host.waitFor(() -> zip("Ah! My Goddess", 3).exists() && service.downloadItem.isEmpty());
		// Chapter 2.5 has four pages, chapter 3 only three.
		assertEquals(4, pages(zip("Ah! My Goddess", 3)));
	}
}
