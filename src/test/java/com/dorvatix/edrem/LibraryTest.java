/*
 * Robolectric tests of LibraryFragment inside MainActivity over a prepared storage folder. The
 * folder holds Naruto with two chapters and a cover and One Piece with two chapters, and the
 * database records a reading position in Naruto's first chapter. The helpers build the activity
 * with a chosen view type, wait for the adapter to reach an expected count, and read titles and
 * progress from freshly built rows. The tests cover opening series and chapters, filters,
 * selection actions, cover loading and scrolling.
 */
package com.dorvatix.edrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Context app;
	private String storage;
	/**
	 * Set by library() and torn down in tearDown, so a test that fails partway still destroys its
	 * activity.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = MangaPlus.getStorageLocation(app);
		// Naruto's Chapter 001 has four pages and every other chapter two; the progress
		// percentages below depend on this.
		Host.chapter(new File(storage + "Naruto/Chapter 001.zip"), 1, 2, 3, 4);
		Host.chapter(new File(storage + "Naruto/Chapter 002.zip"), 1, 2);
		Host.cover(new File(storage + "Naruto/cover.jpg"));
		Host.chapter(new File(storage + "One Piece/Chapter 001.zip"), 1, 2);
		Host.chapter(new File(storage + "One Piece/Chapter 002.zip"), 1, 2);
		MangaDatabase db = new MangaDatabase(app);
		db.addManga("Naruto", true, MangaPlus.SOURCE_MANGAPANDA, 0);
		db.addFile("Naruto", "Chapter 001.zip");
		Cursor c = db.getFile("Naruto", "Chapter 001.zip");
		c.moveToFirst();
		// Takes the new row's id from column 0 and stores page 2, counted from 0, as unfinished.
		// With four pages this shows as 75%.
		db.updateFile(c.getInt(0), 2, false, false);
		c.close();
		db.close();
	}

	@After
	public void tearDown() {
		if (main != null)
			main.pause().stop().destroy();
	}

	private LibraryFragment library(String viewType, int entries) throws Exception {
		// Written before the activity is built. "1" gives plain text rows, as
		// listViewTypeShowsTextRows checks.
		app.getSharedPreferences("settings", 0).edit().putString("viewType", viewType).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		final LibraryFragment library = (LibraryFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
		// Series load off the main thread, so the helper waits until the adapter holds the
		// expected number of entries.
		Host.waitFor(() -> adapter(library).getCount() == entries);
		return library;
	}

	private static LibraryAdapter adapter(LibraryFragment library) {
		return (LibraryAdapter) library.listview.getAdapter();
	}

	private static String title(LibraryFragment library, int position) {
		// A null convertView makes a fresh row every time, so the text reflects the adapter's
		// current data.
		return ((TextView) adapter(library).getView(position, null, library.listview).findViewById(R.id.title)).getText().toString();
	}

	private static String progress(LibraryFragment library, int position) {
		return ((TextView) adapter(library).getView(position, null, library.listview).findViewById(R.id.progress)).getText().toString();
	}

	private void open(final LibraryFragment library, int position, int expected) throws Exception {
		// Tapping a series replaces the adapter's rows with its chapters, which is why the helper
		// waits on the new count.
		library.onItemClick(null, null, position, 0);
		Host.waitFor(() -> adapter(library).getCount() == expected);
	}

	@Test
	public void seriesWithCoversOpenToChaptersWithProgressAndBack() throws Exception {
		final LibraryFragment library = library("0", 2);
		assertEquals("Naruto", title(library, 0));
		assertEquals("One Piece", title(library, 1));
		// Covers arrive after the rows, so the wait polls both items' image.
		Host.waitFor(() -> adapter(library).mangas.get(0).image != null && adapter(library).mangas.get(1).image != null);
		assertNotNull(adapter(library).mangas.get(0).image);

		// Opening Naruto lists its two chapter zips.
		open(library, 0, 2);
		assertEquals("Chapter 001", title(library, 0));
		// Progress fills in after the rows appear, and loaded marks when it has.
		Host.waitFor(() -> adapter(library).mangas.get(0).loaded && adapter(library).mangas.get(1).loaded);
		// Page 3 of 4 reached, and page 1 of 2 of the chapter not opened yet.
		assertEquals("75%", progress(library, 0));
		assertEquals("50%", progress(library, 1));

		// Tapping a chapter opens the reader on that zip's path.
		library.onItemClick(null, null, 1, 0);
		Intent reader = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MangaSliderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(storage + "Naruto/Chapter 002.zip", reader.getStringExtra("ZIPFILE"));

		// A series stored with a source offers its info page.
		library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
		Intent info = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MangaInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(MangaPlus.SOURCE_MANGAPANDA, info.getIntExtra("source", 0));

		// Back from a chapter list returns to the series rows instead of finishing the activity;
		// the wait lasts until row 0 is a category again.
		main.get().onBackPressed();
		Host.waitFor(() -> adapter(library).getCount() == 2 && adapter(library).mangas.get(0).category);
		assertEquals("Naruto", title(library, 0));
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void filtersShowUnreadChaptersAndFavouriteSeries() throws Exception {
		// A loose zip beside the series folders is listed as its own entry, which makes three.
		Host.chapter(new File(storage + "Oneshot.zip"), 1);
		final LibraryFragment library = library("0", 3);
		library.spinnerSelect(LibraryAdapter.FILTER_UNREAD);
		// Among series folders, only the chapter lying beside them counts as unread.
		assertEquals(1, adapter(library).getCount());
		assertEquals("Oneshot", title(library, 0));
		// No series is a favourite yet.
		library.spinnerSelect(LibraryAdapter.FILTER_FAVORITE);
		assertEquals(0, adapter(library).getCount());
		library.spinnerSelect(LibraryAdapter.FILTER_NONE);
		// Row 1 is One Piece, and its star is clicked through a freshly built row.
		adapter(library).getView(1, null, library.listview).findViewById(R.id.favorite).performClick();
		library.spinnerSelect(LibraryAdapter.FILTER_FAVORITE);
		assertEquals(1, adapter(library).getCount());
		assertEquals("One Piece", title(library, 0));
		MangaDatabase db = new MangaDatabase(app);
		Cursor c = db.getManga("One Piece");
		// The favourite flag reaches the database, not only the adapter.
		assertTrue(c.moveToFirst() && c.getInt(MangaDatabase.MANGA_FAVORITE) > 0);
		c.close();
		// Marks Naruto's Chapter 001 finished directly in the database before the series is
		// reopened.
		db.updateFile("Naruto", "Chapter 001.zip", true);
		db.close();

		library.spinnerSelect(LibraryAdapter.FILTER_NONE);
		open(library, 0, 2);
		library.spinnerSelect(LibraryAdapter.FILTER_UNREAD);
		// Chapter 001 of Naruto is finished; the unread filter shows Chapter 002 alone.
		assertEquals(1, adapter(library).getCount());
		assertEquals("Chapter 002", title(library, 0));
		// Position 0 of the filtered list maps to Chapter 002, not to the first row of the
		// unfiltered list.
		library.onItemClick(null, null, 0, 0);
		assertEquals(storage + "Naruto/Chapter 002.zip",
				shadowOf(main.get()).getNextStartedActivity().getStringExtra("ZIPFILE"));
	}

	/**
	 * Picks an item of the fragment's open action mode.
	 */
	private static void clickActionItem(LibraryFragment library, int id) throws Exception {
		// aMode is private, so reflection reads the open action mode.
		Field field = LibraryFragment.class.getDeclaredField("aMode");
		field.setAccessible(true);
		((ActionMode) field.get(library)).getMenu().performIdentifierAction(id, 0);
		// Lets work posted by the action run before the test checks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void selectionMarksReadAndDeletes() throws Exception {
		final LibraryFragment library = library("0", 2);
		open(library, 1, 2);
		// A long press starts selection mode.
		library.onItemLongClick(null, null, 0, 0);
		assertTrue(library.selecting);
		clickActionItem(library, R.id.menu_selectAll);
		assertTrue(adapter(library).mangas.get(1).selected);
		// Marks every selected chapter of One Piece finished.
		clickActionItem(library, R.id.menu_read);
		MangaDatabase db = new MangaDatabase(app);
		Cursor c = db.getFile("One Piece", "Chapter 002.zip");
		assertTrue(c.moveToFirst() && c.getInt(MangaDatabase.FILE_FINISHED) > 0);
		c.close();
		// Naruto's chapter of the same name stays unread.
		c = db.getFile("Naruto", "Chapter 001.zip");
		assertTrue(c.moveToFirst() && c.getInt(MangaDatabase.FILE_FINISHED) == 0);
		c.close();

		// A new long press selects row 0, so the delete below must remove Chapter 001 alone while
		// Chapter 002 survives.
		library.onItemLongClick(null, null, 0, 0);
		clickActionItem(library, R.id.menu_delete);
		// Delete asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(storage + "One Piece/Chapter 001.zip").exists());
		assertTrue(new File(storage + "One Piece/Chapter 002.zip").exists());
		c = db.getFile("One Piece", "Chapter 001.zip");
		// The deleted zip's database row is gone as well.
		assertFalse(c.moveToFirst());
		c.close();
		db.close();
		// One chapter row is left.
		assertEquals(1, adapter(library).getCount());
	}

	@Test
	public void unreadFilterLoadsCoversOfTheRowsItShows() throws Exception {
		MangaDatabase db = new MangaDatabase(app);
		// Thirty-six two-page chapters, of which the first 18 are finished.
		for (int i = 1; i <= 36; i++) {
			String name = String.format("Chapter %03d.zip", i);
			Host.chapter(new File(storage + "Bleach/" + name), 1, 2);
			db.addFile("Bleach", name);
			db.updateFile("Bleach", name, i <= 18);
		}
		db.close();
		// The three series are Bleach, Naruto and One Piece, and Bleach sorts first.
		final LibraryFragment library = library("0", 3);
		open(library, 0, 36);
		// The list opens past the last read chapter, where chapter 19 has its cover.
		Host.waitFor(() -> adapter(library).mangas.get(18).loaded);
		library.spinnerSelect(LibraryAdapter.FILTER_UNREAD);
		// Lets a second of posted work run so the filter and its scroll settle.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Chapter 019", title(library, 0));
		// Filtered, chapter 19 is the first row, far above the rows in view, which get covers.
		final int first = library.listview.getFirstVisiblePosition();
		// first above 4 means row 0, chapter 19, is well out of view.
		assertTrue(first > 4);
		// mangas is the full list, so filtered row k is mangas index 18 + k; with first = 6 that
		// is index 24, Chapter 025. That row must gain its cover while chapter 19 loses its
		// earlier one.
		Host.waitFor(() -> adapter(library).mangas.get(18 + first).loaded && !adapter(library).mangas.get(18).loaded);
		assertTrue(adapter(library).mangas.get(18 + first).loaded);
		assertFalse(adapter(library).mangas.get(18).loaded);
	}

	@Test
	public void seriesWithoutCoverScrollsPastTheLastReadChapter() throws Exception {
		MangaDatabase db = new MangaDatabase(app);
		// One Piece now has Chapter 001 read and has no cover file.
		db.addFile("One Piece", "Chapter 001.zip");
		db.updateFile("One Piece", "Chapter 001.zip", true);
		db.close();
		final LibraryFragment library = library("0", 2);
		open(library, 1, 2);
		// The selection lands on Chapter 002, the one after the last read chapter.
		Host.waitFor(() -> library.listview.getSelectedItemPosition() == 1);
		assertEquals(1, library.listview.getSelectedItemPosition());
	}

	@Test
	public void listViewTypeShowsTextRows() throws Exception {
		LibraryFragment library = library("1", 2);
		// View type "1" shows a ListView rather than another kind of list.
		assertTrue(library.listview instanceof ListView);
		assertEquals("Naruto", title(library, 0));
		// Text rows contain no thumbnail view at all.
		assertEquals(null, adapter(library).getView(0, null, library.listview).findViewById(R.id.thumb));
	}
}
