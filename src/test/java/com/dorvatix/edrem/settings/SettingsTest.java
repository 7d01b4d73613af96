/*
 * Robolectric tests for the settings screens and the activities they lead to: the header list and
 * its preference fragments, moving the storage folder, ordering the sources, and the change log
 * and FAQ dialogs. Before each test, setUp puts one series folder, Naruto, holding a chapter zip
 * and a cover, under the current storage location, so every move test has two real files to carry
 * or keep. The storage tests drive MoveStorageActivity either through its chooser views or by
 * calling onSelectDirectory directly. They then check three things together: whether the activity
 * finished, what MangaPlus reports as the storage location, and where the files now exist.
 */
package com.dorvatix.edrem.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatix.edrem.Host;
import com.dorvatix.edrem.LibraryFragment;
import com.dorvatix.edrem.MainActivity;
import com.dorvatix.edrem.R;
import com.dorvatix.edrem.dirchooser.DirectoryChooserFragment;
import com.dorvatix.edrem.interfaces.MangaFoxInterface;
import com.dorvatix.edrem.util.MangaPlus;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	/**
	 * The storage location as MangaPlus reports it before any move. Names are appended to it
	 * directly, so it ends in a separator; currentFolderOrCancelJustCloses strips that separator
	 * to name the same folder.
	 */
	private String storage;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = MangaPlus.getStorageLocation(app);
		// mkdirs comes first because FileOutputStream does not create missing parent folders.
		new File(storage + "Naruto").mkdirs();
		write(new File(storage + "Naruto/Chapter 001.zip"));
		write(new File(storage + "Naruto/cover.jpg"));
	}

	/**
	 * Writes the file's own name as its content, so each seeded file is small but not empty.
	 */
	private static void write(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(file.getName().getBytes());
		out.close();
	}

	/**
	 * Clicks a header: on one pane its screen opens as another MangaSettings, on two beside the
	 * headers.
	 */
	private static PreferenceFragment open(MangaSettings settings, int position) {
		// The header is read from the list adapter at position and passed with that same position,
		// as a tap on that row would be.
		settings.onHeaderClick((PreferenceActivity.Header) settings.getListView().getAdapter().getItem(position), position);
		// Runs posted work so that a started activity or a fragment transaction is recorded before
		// it is looked at.
		ShadowLooper.idleMainLooper();
		Intent screen = shadowOf(settings).getNextStartedActivity();
		// A non-null intent means the single-pane layout started another MangaSettings, so that
		// intent is built into a live activity whose fragment can be read. A null intent means the
		// fragment was shown in this activity.
		if (screen != null)
			settings = Robolectric.buildActivity(MangaSettings.class, screen).setup().get();
		ShadowLooper.idleMainLooper();
		// Index 0 relies on the header's fragment being the only one added to that activity.
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void settingsScreensStoreKeysAndLibraryFollows() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
		// Drawer row 4 is the settings entry. Under Robolectric the click only records the intent,
		// so the test checks its target and then builds the activity itself.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MangaSettings.class.getName(), intent.getComponent().getClassName());

		MangaSettings settings = Robolectric.buildActivity(MangaSettings.class, intent).setup().get();
		ListView headers = settings.getListView();
		// Three headers are expected, with Library as the second of them.
		assertEquals(3, headers.getAdapter().getCount());
		assertEquals("Library", ((PreferenceActivity.Header) headers.getAdapter().getItem(1)).getTitle(settings.getResources()).toString());
		PreferenceFragment fragment = open(settings, 1);
		ListPreference coverSize = (ListPreference) fragment.findPreference("coverSize");
		// With nothing stored yet, the cover size shows its default value of "90".
		assertEquals("90", coverSize.getValue());
		assertNotNull(fragment.findPreference("useProgressCover"));
		((ListPreference) fragment.findPreference("viewType")).setValueIndex(1);
		// Picking index 1 of viewType must write the string "1" into the "settings" preferences
		// file. This proves the fragment stores its values in the file that the activity names.
		assertEquals("1", app.getSharedPreferences("settings", 0).getString("viewType", null));

		// Pausing and resuming makes MainActivity pick up the changed setting before its library
		// fragment is inspected.
		main.pause().resume();
		ShadowLooper.idleMainLooper();
		LibraryFragment libraryFragment = (LibraryFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
		// With viewType "1" the library shows its series in a plain ListView.
		assertTrue(libraryFragment.listview instanceof ListView);
		// The main activity is torn down before the second header is opened from the same settings
		// activity.
		main.pause().stop().destroy();

		PreferenceFragment general = open(settings, 0);
		for (String key : new String[] {"trackAnalytics", "lowMode", "singleTapChange"})
			assertNotNull(key, general.findPreference(key));
		// The general screen links to the storage move and the source order.
		Preference move = general.getPreferenceScreen().getPreference(3);
		// Index 3 of the general screen must be the entry whose intent opens MoveStorageActivity.
		assertEquals(MoveStorageActivity.class.getName(), move.getIntent().getComponent().getClassName());
	}

	@Test
	public void movingStorageToANewFolderMovesFilesAndSavesIt() throws Exception {
		// Books is created before the chooser opens so that it appears among the folders the
		// chooser lists.
		File books = new File(Environment.getExternalStorageDirectory(), "Books");
		books.mkdirs();
		ActivityController<MoveStorageActivity> controller = Robolectric.buildActivity(MoveStorageActivity.class).setup();
		MoveStorageActivity activity = controller.get();
		DirectoryChooserFragment chooser = (DirectoryChooserFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView folders = (ListView) chooser.getView().findViewById(R.id.listview);
		int position = 0;
		// Walks the adapter until it reaches "Books". If that folder were missing, getItem would
		// run past the end and fail the test.
		while (!folders.getAdapter().getItem(position).equals("Books"))
			position++;
		folders.performItemClick(null, position, 0);
		// The new-folder button creates Manga inside Books and moves into it, which the path check
		// on the next line confirms.
		chooser.getView().findViewById(R.id.newFolder).performClick();
		assertEquals(books.getPath() + "/Manga", ((TextView) chooser.getView().findViewById(R.id.currentPath)).getText().toString());
		chooser.getView().findViewById(R.id.confirm).performClick();

		// The move is checked only after the activity has begun finishing, which the test waits
		// for through Host.waitFor.
		Host.waitFor(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
		String moved = books.getPath() + "/Manga/";
		// The saved location keeps a trailing separator, in the same form as the original storage
		// value.
		assertEquals(moved, MangaPlus.getStorageLocation(app));
		assertTrue(new File(moved + "Naruto/Chapter 001.zip").exists());
		assertTrue(new File(moved + "Naruto/cover.jpg").exists());
		// The old copy is gone, so the files were moved rather than copied.
		assertFalse(new File(storage + "Naruto/Chapter 001.zip").exists());
	}

	@Test
	public void currentFolderOrCancelJustCloses() throws Exception {
		MoveStorageActivity activity = Robolectric.buildActivity(MoveStorageActivity.class).setup().get();
		// Choosing the folder that is already the storage location finishes the activity at once
		// and removes the chooser. No file leaves it.
		activity.onSelectDirectory(storage.substring(0, storage.length() - 1));
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertTrue(new File(storage + "Naruto/Chapter 001.zip").exists());

		activity = Robolectric.buildActivity(MoveStorageActivity.class).setup().get();
		DirectoryChooserFragment chooser = (DirectoryChooserFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		// Cancel also only finishes the activity.
		chooser.getView().findViewById(R.id.cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingDestinationMovesNothing() throws Exception {
		MoveStorageActivity activity = Robolectric.buildActivity(MoveStorageActivity.class).setup().get();
		// The destination folder is never created. The activity still finishes, but the location
		// and the files stay where they were.
		activity.onSelectDirectory(new File(Environment.getExternalStorageDirectory(), "Missing").getPath());
		Host.waitFor(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
		assertEquals(storage, MangaPlus.getStorageLocation(app));
		assertTrue(new File(storage + "Naruto/Chapter 001.zip").exists());
	}

	@Test
	public void fileThatFailsToCopyKeepsEveryFileAndTheLocation() throws Exception {
		File dest = new File(Environment.getExternalStorageDirectory(), "Dest");
		// A folder where the chapter would go makes its copy fail.
		new File(dest, "Naruto/Chapter 001.zip").mkdirs();
		MoveStorageActivity activity = Robolectric.buildActivity(MoveStorageActivity.class).setup().get();
		activity.onSelectDirectory(dest.getPath());
		Host.waitFor(() -> activity.isFinishing());
		// One failed copy ends with this toast, and the saved location is left unchanged.
		assertEquals("Unable to move files", ShadowToast.getTextOfLatestToast());
		assertEquals(storage, MangaPlus.getStorageLocation(app));
		assertTrue(new File(storage + "Naruto/Chapter 001.zip").isFile());
		// The cover, which had no blocking folder, is still a regular file at the source too, so
		// nothing is deleted once any copy fails.
		assertTrue(new File(storage + "Naruto/cover.jpg").isFile());
	}

	@Test
	public void moveGoesOnWhenTheScreenTurns() throws Exception {
		File dest = new File(Environment.getExternalStorageDirectory(), "Turned");
		dest.mkdirs();
		ActivityController<MoveStorageActivity> controller = Robolectric.buildActivity(MoveStorageActivity.class).setup();
		controller.get().onSelectDirectory(dest.getPath());
		// Copies the current configuration and changes only its orientation, so the controller
		// recreates the activity much as a rotation would.
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// controller.get() returns the recreated activity, so the wait follows the instance that
		// exists after the turn.
		Host.waitFor(() -> controller.get().isFinishing());
		assertTrue(controller.get().isFinishing());
		// The move started before the turn still completes and saves the new location, with its
		// trailing separator.
		assertEquals(dest.getPath() + "/", MangaPlus.getStorageLocation(app));
		assertTrue(new File(dest, "Naruto/Chapter 001.zip").isFile());
	}

	@Test
	public void dropSwapsSourcesAndSavesOrder() throws Exception {
		SourceDialogActivity activity = Robolectric.buildActivity(SourceDialogActivity.class).setup().get();
		DragSortListView list = (DragSortListView) activity.findViewById(R.id.listview);
		// Three sources are listed, and MangaPanda comes first when no order has been saved.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("MangaPanda", title(list, 0));
		SharedPreferences sources = app.getSharedPreferences("sources", 0);

		// A row dropped on its own slot saves nothing.
		list.moveItem(1, 1);
		// The source0 key is still absent, so the no-op drop wrote nothing to the "sources" file.
		assertFalse(sources.contains("source0"));

		// Dropping row 0 on row 2 gives the order MangaFox, Batoto, MangaPanda. Each position is
		// then saved as an int under sourceN.
		list.moveItem(0, 2);
		assertEquals("MangaFox", title(list, 0));
		assertEquals("MangaPanda", title(list, 2));
		assertEquals(MangaPlus.SOURCE_MANGAFOX, sources.getInt("source0", 0));
		assertEquals(MangaPlus.SOURCE_BATOTO, sources.getInt("source1", 0));
		assertEquals(MangaPlus.SOURCE_MANGAPANDA, sources.getInt("source2", 0));
		// Whichever source is saved first decides which interface MangaPlus.getInterface returns.
		assertTrue(MangaPlus.getInterface(sources) instanceof MangaFoxInterface);
	}

	private static String title(ListView list, int position) {
		// Builds the row with no recycled view and reads its title text, because the list is never
		// laid out in this test.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void changeLogAndFaqShowTheirText() throws Exception {
		ChangeLogActivity changes = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
		// ChangeLogActivity shows its dialog during setup, so the latest alert dialog is the
		// change log.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Change Log", shadowOf(dialog).getTitle().toString());
		// The message is built from the changelog XML as a "Version" heading followed by bullet
		// lines.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Version 1.0\n\u2022 MangaFox moved to the bottom"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Closing the dialog must also finish the activity, which shows that the activity reacts
		// to the dialog's dismissal.
		assertTrue(changes.isFinishing());

		FAQDialogActivity faq = Robolectric.buildActivity(FAQDialogActivity.class).setup().get();
		// The content view's first child is a container whose first child holds the FAQ text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Where are my downloads?"));
	}
}
