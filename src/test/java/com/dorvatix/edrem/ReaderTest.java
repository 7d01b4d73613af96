/*
 * Robolectric tests of the chapter reader, MangaSliderActivity, which opens the zip named by the
 * ZIPFILE extra and pages through it in a ViewPager, and of ImageLoaderStorage, which loads the
 * page images. Each test starts from a three-page Naruto chapter with a matching file row in the
 * database. Progress, the finished flag and the reading direction are checked through that row, so
 * one reader can be closed and a fresh one opened to show where it resumes. The pager opens on a
 * centre item, and the direction is set by which side of it the reader moves to.
 */
package com.dorvatix.edrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dorvatix.edrem.interfaces.ImageLoaderStorage;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	private Context app;
	private File first;

	@Before
	public void setUp() throws Exception {
		// Page images load on the calling thread, so the loads finish before each check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Host.chapter writes the zip under the app's storage location; the trailing numbers pick
		// its pages, three here.
		first = Host.chapter(new File(MangaPlus.getStorageLocation(app) + "Naruto/Chapter 001.zip"), 1, 2, 3);
		MangaDatabase db = new MangaDatabase(app);
		// The file row is where the reader saves page, finished flag and direction; saved() reads
		// it back.
		db.addFile("Naruto", "Chapter 001.zip");
		db.close();
	}

	private ActivityController<MangaSliderActivity> open(File zip) {
		ActivityController<MangaSliderActivity> reader = Robolectric.buildActivity(MangaSliderActivity.class,
				new Intent().putExtra("ZIPFILE", zip.getPath())).setup();
		// Idling the main looper runs the work the activity posted, so the caller sees the first
		// page and its indicator.
		ShadowLooper.idleMainLooper();
		return reader;
	}

	private static String indicator(MangaSliderActivity reader) {
		// The indicator reads "current / total" and counts from one, so a fresh open shows "1 /
		// 3".
		return ((TextView) reader.findViewById(R.id.nub)).getText().toString();
	}

	/**
	 * The saved page and finished flag of the chapter.
	 */
	private int[] saved() {
		MangaDatabase db = new MangaDatabase(app);
		Cursor c = db.getFile("Naruto", "Chapter 001.zip");
		c.moveToFirst();
		// The values are, in order, the zero-based page, the finished flag and the right-to-left
		// flag.
		int[] result = {c.getInt(MangaDatabase.FILE_PAGE), c.getInt(MangaDatabase.FILE_FINISHED), c.getInt(MangaDatabase.FILE_RTL)};
		c.close();
		db.close();
		return result;
	}

	@Test
	public void pagesTurnSaveProgressAndReopenWhereLeft() throws Exception {
		ActivityController<MangaSliderActivity> controller = open(first);
		MangaSliderActivity reader = controller.get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.awesomepager);
		assertEquals("1 / 3", indicator(reader));
		// Pages run to the right of the centre left to right, and to its left right to left.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		ShadowLooper.idleMainLooper();
		assertEquals("2 / 3", indicator(reader));
		// The second page is saved as 1 and the chapter is not finished yet.
		assertEquals(1, saved()[0]);
		assertEquals(0, saved()[1]);
		// The first reader is closed fully so the second open has to take its page from the
		// database.
		controller.pause().stop().destroy();

		reader = open(first).get();
		assertEquals("2 / 3", indicator(reader));
		pager = (ViewPager) reader.findViewById(R.id.awesomepager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		ShadowLooper.idleMainLooper();
		assertEquals("3 / 3", indicator(reader));
		// Reaching the last page sets the finished flag.
		assertEquals(1, saved()[1]);
	}

	@Test
	public void rightToLeftReadingIsSavedAndRestored() throws Exception {
		MangaSliderActivity reader = open(first).get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.awesomepager);
		int centre = pager.getCurrentItem();
		// Moving left of the centre reads right to left; the indicator still counts from the
		// chapter start.
		pager.setCurrentItem(centre - 1);
		ShadowLooper.idleMainLooper();
		assertEquals("2 / 3", indicator(reader));
		// The right-to-left flag is saved as 1.
		assertEquals(1, saved()[2]);

		reader = open(first).get();
		// The new reader opens on the same pager item, so both the page and the direction were
		// kept.
		assertEquals(centre - 1, ((ViewPager) reader.findViewById(R.id.awesomepager)).getCurrentItem());
	}

	@Test
	public void endOfChapterOpensTheNextOne() throws Exception {
		// A second zip in the same folder, with a name that sorts after the first, is the chapter
		// the reader must open next.
		File second = Host.chapter(new File(first.getParent(), "Chapter 002.zip"), 1, 2);
		MangaSliderActivity reader = open(first).get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.awesomepager);
		assertEquals("1 / 3", indicator(reader));
		int centre = pager.getCurrentItem();
		// Two pages on, the page that the pager lets go of is the one unloaded.
		pager.setCurrentItem(centre + 1);
		ShadowLooper.idleMainLooper();
		pager.setCurrentItem(centre + 2);
		ShadowLooper.idleMainLooper();
		// destroyItem is called here on the centre item so its image is released before the
		// checks.
		pager.getAdapter().destroyItem((android.view.View) pager, centre, null);
		// imageLoader is private, so reflection reads it to see which page images are still held.
		Field loader = MangaSliderActivity.class.getDeclaredField("imageLoader");
		loader.setAccessible(true);
		ImageLoaderStorage images = (ImageLoaderStorage) loader.get(reader);
		// Page 0 went with its view; page 1 stays loaded.
		assertNull(images.getImage(0));
		assertTrue(images.getImage(1) != null);
		// With a next chapter there is an empty page past each end; settling on it opens the next.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, true);
		// A smooth scroll only moves when computeScroll is driven, so each round advances the
		// clock 100 ms and steps the scroll, stopping once an activity start is recorded or after
		// 20 rounds, 2 s in all.
		for (int i = 0; i < 20 && shadowOf(reader).peekNextStartedActivity() == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(second.getAbsolutePath(), next.getStringExtra("ZIPFILE"));
		// The reader finishes itself as it hands over to the next chapter.
		assertTrue(reader.isFinishing());
	}

	@Test
	public void pagesFollowNameOrderAndNextChapterNeedsItsZip() throws Exception {
		// Entries are written in the order 3, 1, 2.
		File shuffled = Host.chapter(new File(first.getParent(), "Chapter 007.zip"), 3, 1, 2);
		ImageLoaderStorage loader = new ImageLoaderStorage();
		// setup returns the page count.
		assertEquals(3, loader.setup(shuffled.getPath(), 320, 480));
		for (int page = 0; page < 3; page++) {
			loader.loadImage(page, false);
			// Page i must be 101 + i wide whatever order Host.chapter wrote the entries in, so
			// index 0 is the entry numbered 1.
			assertEquals(101 + page, loader.getImage(page).width);
		}
		// No "Chapter 008.zip" exists yet, so there is no next chapter.
		assertFalse(loader.nextChapterExists());
		Host.chapter(new File(first.getParent(), "Chapter 008.zip"), 1);
		loader.destroy();
		// The loader is destroyed and set up again after the 008 zip is written, and only then is
		// a next chapter expected.
		assertEquals(3, loader.setup(shuffled.getPath(), 320, 480));
		assertTrue(loader.nextChapterExists());
		loader.destroy();
	}

	private static void tap(android.view.View view, float x, long down) {
		// A tap is a down and an up 50 ms apart at the given x, halfway down the view.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
	}

	@Test
	public void edgeTapTurnsPageAndZoomStopsPaging() throws Exception {
		MangaSliderActivity reader = open(first).get();
		MangaViewPager pager = (MangaViewPager) reader.findViewById(R.id.awesomepager);
		// Each page view is found by an id equal to its pager position.
		android.view.View page = pager.findViewById(pager.getCurrentItem());
		long now = SystemClock.uptimeMillis();
		// Two pixels from the right edge counts as an edge tap and turns forward.
		tap(page, page.getWidth() - 2, now);
		// A second of idle lets any delayed single-tap handling run before the indicator is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("2 / 3", indicator(reader));

		// A double tap zooms in to 3x, which turns paging off, so an edge tap no longer turns.
		page = pager.findViewById(pager.getCurrentItem());
		now = SystemClock.uptimeMillis();
		tap(page, page.getWidth() / 2f, now);
		// A second tap 150 ms after the first makes a double tap.
		tap(page, page.getWidth() / 2f, now + 150);
		assertFalse(pager.getPagingEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The same edge tap as before, now under zoom, must leave the page where it is.
		tap(page, page.getWidth() - 2, SystemClock.uptimeMillis());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("2 / 3", indicator(reader));
	}

	@Test
	public void lockHoldsTheOrientation() throws Exception {
		MangaSliderActivity reader = open(first).get();
		reader.findViewById(R.id.screenlock).performClick();
		// The first click saves portrait under "screenlock" in the activity's own preferences and
		// requests it.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getPreferences(0).getInt("screenlock", -1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		reader.findViewById(R.id.screenlock).performClick();
		// The second click stores -1 rather than clearing the key, since the default here is 0.
		assertEquals(-1, reader.getPreferences(0).getInt("screenlock", 0));
	}
}
