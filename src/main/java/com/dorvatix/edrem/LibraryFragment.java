/*
 * Lists manga categories (folders) and chapter archives (zip files) from a storage folder in a
 * grid of cover cards or a text list, chosen by a stored preference. A LibraryBuilderThread is
 * started with this fragment, the current directory and the adapter whenever the view resumes or
 * the user moves between the root and a category. MangaLoader decodes covers for items near the
 * range reported by onScroll and releases distant ones, posting refreshes to the UI thread. The
 * shared adapter.mangas list, the visible range and the cover size fields are read by that
 * background thread while the UI thread changes them. Long clicks enter an action mode for marking
 * chapters read, deleting or selecting all.
 */
package com.dorvatix.edrem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvatix.edrem.interfaces.OnBackPressedListener;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Acts as its own click, long-click, scroll, action bar list navigation and back-key listener;
 * manga_name being null means the storage root is shown, otherwise the folder of that category.
 */
public class LibraryFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, ActionBar.OnNavigationListener, OnBackPressedListener {
	private LibraryAdapter adapter;
	/**
	 * Folder being listed: the storage location at the root, or a category folder's path.
	 */
	private String directory;
	private FilterSpinner filterSpinner;
	/**
	 * Stays 1 for the text list; only the grid branch of onCreateView recomputes it.
	 */
	protected int numColumns = 1;
	/**
	 * Pixel width of one grid cell; MangaLoader copies it into coverWidth on every item it visits.
	 */
	protected int gridWidth;
	/**
	 * Height in pixels of the progress bar drawn along the bottom of chapter covers (3 dp).
	 */
	protected int progressLine;
	/**
	 * Written by the loader thread just before each decode and read by the decode helpers on that
	 * same thread.
	 */
	private volatile int coverWidth;
	private volatile int coverHeight;
	public AbsListView listview;
	/**
	 * Loader thread; interrupted and cleared on pause, save, navigation and view destruction so it
	 * stops touching the list.
	 */
	public Thread thread;
	/**
	 * True while at least one item is selected; it changes what a plain click does.
	 */
	public boolean selecting;
	public String manga_name;
	/**
	 * Current selection action mode, or null; onDestroyActionMode resets it so the next long click
	 * starts a new one.
	 */
	private ActionMode aMode = null;
	/**
	 * Set by onScroll on the UI thread and read by MangaLoader, hence volatile.
	 */
	private volatile int firstVisibleItem = 0;
	private volatile int lastVisibleItem = 0;

	/**
	 * Drops every selection flag and rebuilds the options menu; used by onBack while selecting.
	 */
	public void cancelSelect() {
		selecting = false;
		for (int i = 0; i < adapter.mangas.size(); i++)
			adapter.mangas.get(i).selected = false;
		adapter.notifyDataSetChanged();
		this.getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Asks for confirmation first; either button finishes the action mode, whose
	 * onDestroyActionMode clears the remaining selection flags and aMode.
	 */
	private void deleteAll(final ActionMode mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage("This operation cannot be reversed").setTitle("Remove Selected Files?").setIcon(R.drawable.ic_alert);
		builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				List<String> dirs = new ArrayList<String>();
				MangaDatabase db = new MangaDatabase(getActivity());
				selecting = false;
				((MainActivity) getSherlockActivity()).invalidateOptionsMenu();
				// After a removal the next item shifts into slot i, so i-- makes the loop test
				// that slot again. Example: removing index 2 of 5 moves the old index 3 to 2, and
				// i returns to 2.
				for (int i = 0; i < adapter.mangas.size(); i++) {
					Manga man = adapter.mangas.get(i);
					if (man.selected) {
						String realName = man.realName;
						// The name stored in the database is preferred over the display name when
						// removing a category; if no row exists, realName is used as it stands.
						Cursor c = db.getManga(man.realName);
						if (c.moveToFirst())
							realName = c.getString(MangaDatabase.MANGA_NAME);
						c.close();

						// A category is removed as a manga row; a chapter is removed by its name
						// inside the currently open manga_name.
						if (man.category) {
							dirs.add(man.realName);
							db.removeManga(realName);
						} else {
							GlobalFunctions.Message(this.getClass().getSimpleName(), "Deleting " + man.realName + " from " + manga_name);
							db.removeChapter(manga_name, man.realName);
						}
						adapter.mangas.remove(i);
						// Removes the whole category folder, or the single chapter archive, from
						// disk.
						DeleteRecursive(new File(man.fileName));
						i--;
					}
				}
				db.close();
				adapter.notifyDataSetChanged();
				mode.finish();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mode.finish();
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Children are deleted first, depth-first, because File.delete does not remove a directory
	 * that still has entries.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}

		fileOrDirectory.delete();
	}

	/**
	 * Decodes twice: a bounds-only pass reads outWidth, then the sample size is outWidth /
	 * coverWidth truncated. Example: an 1800 px wide page with coverWidth 300 decodes with sample
	 * size 6. The stream is reopened because the first pass has consumed it.
	 */
	private Bitmap imageLoad(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		InputStream stream = zipFile.getInputStream(zipEntry);
		BitmapFactory.decodeStream(stream, null, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = (int) (options.outWidth / (float) (coverWidth));
		stream.close();

		stream = zipFile.getInputStream(zipEntry);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		stream.close();

		return bitmap;
	}

	/**
	 * Picks the archive's image entries, sorts them by name, reads the chapter's stored page and
	 * finished flag to set read and progress, then renders one page into a coverWidth by
	 * coverHeight bitmap with a progress bar along its bottom.
	 */
	private void loadChapterCover(Manga manga, MangaDatabase db) throws ZipException, IOException {
		File file = new File(manga.fileName);
		ZipFile zipFile = new ZipFile(file);
		Enumeration<? extends ZipEntry> list = zipFile.entries();
		// Arrays are sized for every entry, but only the first count slots hold images; a
		// non-image name written at name[count] is overwritten by the next entry.
		String[] name = new String[zipFile.size()];
		ZipEntry[] entries = new ZipEntry[zipFile.size()];
		int count = 0;
		while (list.hasMoreElements()) {
			ZipEntry entry = list.nextElement();
			name[count] = entry.getName();
			if (GlobalFunctions.fileExt(name[count], "jpg")) {
				entries[count] = entry;
				count++;
			} else if (GlobalFunctions.fileExt(name[count], "jpeg")) {
				entries[count] = entry;
				count++;
			} else if (GlobalFunctions.fileExt(name[count], "png")) {
				entries[count] = entry;
				count++;
			}
		}

		// Sort the image entries by name
		boolean done = false;
		// Bubble sort: passes repeat until one makes no swap. Names and entries swap together so
		// index i in both arrays stays the same image. compareTo is lexicographic, so "p10.jpg"
		// sorts before "p2.jpg".
		while (!done) {
			done = true;
			for (int i = 0; i < count - 1; i++)
				if (name[i].compareTo(name[i + 1]) > 0) {
					String swap = name[i];
					name[i] = name[i + 1];
					name[i + 1] = swap;
					ZipEntry entSwap = entries[i];
					entries[i] = entries[i + 1];
					entries[i + 1] = entSwap;
					done = false;
				}
		}

		// The database keys a chapter by its parent folder name and file name; for
		// ".../SeriesA/ch01.zip" these are "SeriesA" and "ch01.zip".
		String[] part = manga.fileName.split("/");
		Cursor cursor = db.getFile(part[part.length - 2], part[part.length - 1]);
		cursor.moveToFirst();

		// The stored page is zero-based, so page is one-based here. Example: stored page 4 of 20
		// images gives page 5 and progress 0.25.
		int page = 1;
		boolean finished = false;
		if (cursor.moveToFirst()) {
			page = cursor.getInt(MangaDatabase.FILE_PAGE) + 1;
			if (cursor.getInt(MangaDatabase.FILE_FINISHED) > 0)
				finished = true;
		}
		manga.read = finished;
		manga.progress = page / ((float) count);
		cursor.close();

		// Checked before the costly decode, so an interrupted loader stops without building a
		// bitmap. The flag stays set for the loader loop to end on.
		if (Thread.currentThread().isInterrupted()) {
			zipFile.close();
			return;
		}

		// The archive is closed on every way out, a failed decode and a detached fragment included.
		try {
			// With useProgressCover on (the default) the cover is the page where reading stopped,
			// otherwise the first image. Example: page 5 selects entries[4].
			int pagePos = 0;
			SharedPreferences prefs = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
			if (prefs.getBoolean("useProgressCover", true))
				pagePos = page - 1;

			// The activity is read before the decode and checked after it; a detached fragment
			// yields null, and the decoded bitmap is then recycled instead of used.
			Activity act = this.getActivity();
			Bitmap bitmap = imageLoad(entries[pagePos], zipFile);
			if (act != null) {
				if (bitmap == null)
					bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.nocover);

				Bitmap bmOverlay = Bitmap.createBitmap(coverWidth, coverHeight, bitmap.getConfig());
				Canvas canvas = new Canvas(bmOverlay);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);

				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// Pages wider than tall are cropped to a centred strip with the cover's aspect.
				// Example: a 2000x1000 page and a 300x483 cover give ratio about 0.3106, a
				// half-width of 310, and columns 690 to 1310.
				if (bitmap.getWidth() > bitmap.getHeight()) {
					float ratio = coverWidth / (float) coverHeight / 2;
					rect.left = bitmap.getWidth() / 2 - (int) (bitmap.getHeight() * ratio);
					rect.right = bitmap.getWidth() / 2 + (int) (bitmap.getHeight() * ratio);
				}
				// Portrait pages are drawn whole into the cover rectangle, stretched to its size
				// without keeping their aspect.
				canvas.drawBitmap(bitmap, rect, new Rect(0, 0, coverWidth, coverHeight), paint);

				// Read again because drawing can take long enough for the fragment to detach
				// meanwhile.
				act = this.getActivity();
				if (act != null) {
					// Unfinished: a full-width orange bar, overlaid from the left by a green bar
					// of width coverWidth * page / count. Example: page 5 of 20 paints a quarter
					// of the width green. Finished chapters get a full green bar.
					if (!finished) {
						Paint unread = new Paint();
						unread.setColor(act.getResources().getColor(R.color.orange));
						canvas.drawRect(0, coverHeight - progressLine, coverWidth, coverHeight, unread);
						if (page > 1) {
							Paint read = new Paint();
							read.setColor(this.getResources().getColor(R.color.green));
							canvas.drawRect(0, coverHeight - progressLine, coverWidth * (page / (float) count), coverHeight, read);
						}
					} else {
						Paint read = new Paint();
						read.setColor(act.getResources().getColor(R.color.green));
						canvas.drawRect(0, coverHeight - progressLine, coverWidth, coverHeight, read);
					}

					// The source bitmap is freed once drawn; the Manga entry now owns bmOverlay
					// until the loader or onDestroyView recycles it.
					bitmap.recycle();
					manga.image = bmOverlay;
					manga.loaded = true;
				} else
					bitmap.recycle();
			} else
				bitmap.recycle();
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Category covers come from cover.jpg, or cover.png when no jpg exists; a failed decode falls
	 * back to the bundled nocover image. The sample size is the height ratio rounded, e.g. 1449 /
	 * 483 gives 3. No progress bar is drawn.
	 */
	private void loadDirectoryCover(Manga manga, MangaDatabase db) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;

		String cover = manga.fileName + "/cover.jpg";
		GlobalFunctions.Message(this.getClass().getSimpleName(), "Cover: " + cover);
		File coverFile = new File(cover);
		if (!coverFile.exists())
			cover = manga.fileName + "/cover.png";
		BitmapFactory.decodeFile(cover, options);

		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.round(options.outHeight / (float) coverHeight);

		Activity act = this.getActivity();
		Bitmap bitmap = BitmapFactory.decodeFile(cover, options);
		if (act != null) {
			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.nocover);
			Bitmap bmOverlay = Bitmap.createBitmap(coverWidth, coverHeight, bitmap.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);

			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// The whole image is stretched into the cover rectangle; unlike chapter covers, no
			// cropping is applied.
			canvas.drawBitmap(bitmap, rect, new Rect(0, 0, coverWidth, coverHeight), paint);

			bitmap.recycle();
			manga.image = bmOverlay;
			manga.loaded = true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Returns true when it handled the key: it first cancels a selection, then leaves an open
	 * category for the storage root. At the root it returns false so the activity handles back
	 * itself.
	 */
	@Override
	public boolean onBack() {
		boolean result = true;
		if (selecting)
			cancelSelect();
		else {
			GlobalFunctions.Message(this.getClass().getSimpleName(), "Manga name: " + manga_name);
			if (manga_name != null) {
				// Stops the loader before the list is rebuilt for the root folder.
				resetGrid();
				manga_name = null;

				SherlockFragmentActivity activity = this.getSherlockActivity();
				if (activity != null) {
					directory = MangaPlus.getStorageLocation(this.getActivity());
					new LibraryBuilderThread(this, directory, adapter).start();

					activity.setTitle(R.string.appName);
					setTitle(getResources().getString(R.string.appName));
					activity.invalidateOptionsMenu();
				}
			} else
				result = false;
		}
		return result;
	}

	/**
	 * The cast assumes the host is MainActivity, which forwards back presses to this fragment.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setHasOptionsMenu(true);
		((MainActivity) this.getActivity()).setOnBackPressedListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The info menu is offered only when the current manga's database row is marked online.
		if (manga_name != null) {
			MangaDatabase db = new MangaDatabase(getActivity());
			Cursor c = db.getManga(manga_name);
			if (c.moveToFirst())
				if (c.getInt(MangaDatabase.MANGA_ONLINE) > 0)
					inflater.inflate(R.menu.fragment_info, menu);
			c.close();
			db.close();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View layout = null;
		SharedPreferences prefs = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

		adapter = new LibraryAdapter(this.getActivity());
		// Every later cast of listview to GridView or ListView depends on this value.
		adapter.viewType = Integer.parseInt(prefs.getString("viewType", Integer.toString(LibraryAdapter.VIEW_CARDS)));
		switch (adapter.viewType) {
		case LibraryAdapter.VIEW_CARDS:
			layout = inflater.inflate(R.layout.library_layout_cards, null);
			break;
		case LibraryAdapter.VIEW_TEXT:
			layout = inflater.inflate(R.layout.library_layout_text, null);
			break;
		}

		listview = (AbsListView) layout.findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		listview.setOnScrollListener(this);

		if (adapter.viewType == LibraryAdapter.VIEW_TEXT)
			((ListView) listview).setAdapter(adapter);
		else
			((GridView) listview).setAdapter(adapter);
		listview.setEmptyView(layout.findViewById(R.id.empty));

		// Inside a category the directory is kept, so a recreated view stays in that category.
		if (manga_name == null)
			directory = MangaPlus.getStorageLocation(this.getActivity());
		Bundle extra = this.getActivity().getIntent().getExtras();
		if (extra != null) {
			String dir = extra.getString("DIRECTORY");
			if (dir != null) {
				File dirFile = new File(dir);
				File[] chapters = dirFile.listFiles();
				GlobalFunctions.Message(this.getClass().getSimpleName(), "Number of chapters: " + chapters.length);
				String[] part = dir.split("/");
				manga_name = part[part.length - 1];
				// A folder with exactly one entry opens the info screen with id -1; any other
				// count lists it. Example: "/x/SeriesA" sets manga_name to "SeriesA".
				if (chapters.length != 1) {
					setTitle(manga_name);
					directory = dir;
				} else {
					Intent intent = new Intent(this.getActivity(), MangaInfo.class);
					intent.putExtra("manga", manga_name);
					intent.putExtra("name", manga_name);
					intent.putExtra("id", -1);
					this.startActivity(intent);
				}
			}
		}

		ActionBar bar = this.getSherlockActivity().getSupportActionBar();
		filterSpinner = new FilterSpinner(this.getActivity());
		bar.setListNavigationCallbacks(filterSpinner, this);
		// List navigation replaces the title, so the spinner's collapsed view shows the title and
		// the current filter.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		setTitle(getResources().getString(R.string.appName));
		// A DIRECTORY extra that opened a manga shows its name instead, now that the spinner exists.
		if (manga_name != null && directory.endsWith(manga_name))
			setTitle(manga_name);

		// Saved directory and name override whatever the intent extra chose.
		if (savedState != null)
			if (savedState.containsKey("directory")) {
				directory = savedState.getString("directory");
				manga_name = savedState.getString("manga_name");
				if (manga_name != null)
					setTitle(manga_name);
			}

		// Grid sizing: columns = max(3, round(width / (coverSize * dpi * scale))), scale 1.5 on
		// large and 2 on xlarge screens; gridWidth takes 8 dp gutters for columns+1 from the
		// width. Example: 1080 px, dpi 3, size 90: 4 columns, gridWidth (1080-120)/4 = 240,
		// rowHeight 386.
		if (adapter.viewType != LibraryAdapter.VIEW_TEXT) {
			DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
			float dpi = dm.density;
			int width = dm.widthPixels;
			float cardScale = 1;
			Configuration config = this.getResources().getConfiguration();
			if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				cardScale = 1.5f;
			if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				cardScale = 2;

			progressLine = (int) (3 * dpi);
			GlobalFunctions.Message(this.getClass().getSimpleName(), "Total Width: " + width + " DPI: " + dpi);
			// This local shadows the field: it is the preferred cover size in dp, not pixels.
			float coverWidth = Integer.parseInt(prefs.getString("coverSize", "90"));
			numColumns = Math.max(3, Math.round(width / (coverWidth * dpi * cardScale)));
			gridWidth = (int) ((width - 8 * dpi * (numColumns + 1)) / numColumns);

			((GridView) listview).setNumColumns(numColumns);
			adapter.rowHeight = (int) (gridWidth * 1.61f);
		}

		return layout;
	}

	/**
	 * Recycles every cover, empties the list, unregisters the back listener and spinner, detaches
	 * listeners and the adapter, then stops the loader.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null)
			if (adapter.mangas != null) {
				for (int i = 0; i < adapter.mangas.size(); i++) {
					Manga manga = adapter.mangas.get(i);
					if (manga.image != null) {
						manga.image.recycle();
						manga.image = null;
					}
				}
				adapter.mangas.clear();
				adapter.notifyDataSetInvalidated();
			}

		Activity act = this.getActivity();
		if (act != null) {
			((MainActivity) act).setOnBackPressedListener(null);
			ActionBar bar = this.getSherlockActivity().getSupportActionBar();
			bar.setListNavigationCallbacks(null, null);
		}

		if (listview != null) {
			listview.setOnScrollListener(null);
			listview.setOnItemLongClickListener(null);
			listview.setOnItemClickListener(null);
			if (adapter.viewType == LibraryAdapter.VIEW_TEXT)
				((ListView) listview).setAdapter(null);
			else
				((GridView) listview).setAdapter(null);
			listview = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Interrupts without clearing the field; onDestroyView clears it.
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Manga manga = null;

		int num = 0;
		// The adapter position counts only the items the filter shows: unread shows chapters that
		// are not read, favorite shows favourite categories. The list is walked to find the
		// matching item.
		switch (adapter.filterMode) {
		case LibraryAdapter.FILTER_NONE:
			manga = adapter.mangas.get(position);
			break;
		case LibraryAdapter.FILTER_UNREAD:
			for (Manga temp : adapter.mangas)
				if (!temp.category && !temp.read) {
					if (position == num) {
						manga = temp;
						break;
					}
					num++;
				}
			break;
		case LibraryAdapter.FILTER_FAVORITE:
			for (Manga temp : adapter.mangas)
				if (temp.category && temp.favorite) {
					if (position == num) {
						manga = temp;
						break;
					}
					num++;
				}
			break;
		}
		// While selecting, a click toggles the item as a long click does instead of opening it.
		if (selecting)
			onItemLongClick(parent, view, position, id);
		else if (!manga.category) {
			Intent intent = new Intent(this.getActivity().getApplicationContext(), MangaSliderActivity.class);
			intent.putExtra("ZIPFILE", manga.fileName);
			// The loader is stopped and cover references dropped before the reader opens.
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			for (int i = 0; i < adapter.mangas.size(); i++)
				adapter.mangas.get(i).image = null;
			startActivity(intent);
		} else {
			File dirFile = new File(manga.fileName + "/");
			File[] chapters = dirFile.listFiles();
			GlobalFunctions.Message(this.getClass().getSimpleName(), "Number of chapters: " + chapters.length);
			// A category with at most one entry opens its info page according to its stored
			// source. Batoto needs a nonzero stored code, otherwise it falls back to a search by
			// name.
			if (chapters.length <= 1) {
				MangaDatabase md = new MangaDatabase(getActivity());
				String real_name = manga.realName;
				int code = 0;
				int source = 0;
				Cursor c = md.getManga(manga.realName);
				if (c.moveToFirst()) {
					real_name = c.getString(MangaDatabase.MANGA_NAME);
					code = c.getInt(MangaDatabase.MANGA_CODE);
					source = c.getInt(MangaDatabase.MANGA_SOURCE);
				}
				c.close();
				md.close();

				// The loader is stopped only when a stored source exists; covers are dropped in
				// both cases. Source 0 (no database row) opens nothing.
				if (source != 0 && thread != null) {
					thread.interrupt();
					thread = null;
				}
				for (int i = 0; i < adapter.mangas.size(); i++)
					adapter.mangas.get(i).image = null;

				if (source == MangaPlus.SOURCE_MANGAPANDA) {
					Intent intent = new Intent(getActivity(), MangaInfo.class);
					intent.putExtra("manga", real_name);
					intent.putExtra("name", manga.name);
					intent.putExtra("source", source);
					startActivity(intent);
				}
				if (source == MangaPlus.SOURCE_MANGAFOX) {
					Intent intent = new Intent(getActivity(), MangaInfo.class);
					intent.putExtra("manga", real_name);
					intent.putExtra("name", manga.name);
					intent.putExtra("source", source);
					startActivity(intent);
				}
				if (source == MangaPlus.SOURCE_BATOTO) {
					if (code != 0) {
						Intent intent = new Intent(this.getActivity(), MangaInfo.class);
						intent.putExtra("name", real_name);
						intent.putExtra("manga", Integer.toString(code));
						intent.putExtra("source", source);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), MangaSearchActivity.class);
						intent.putExtra("SEARCH", real_name);
						startActivity(intent);
					}
				}
			} else {
				// A category with several entries is opened in place: the list is emptied, the
				// title set and a builder started on its folder.
				adapter.mangas.clear();
				resetGrid();
				GlobalFunctions.Message(this.getClass().getSimpleName(), "Backstack: " + directory);
				manga_name = manga.realName;
				setTitle(manga_name);
				((MainActivity) this.getActivity()).invalidateOptionsMenu();
				directory = manga.fileName;
				new LibraryBuilderThread(this, directory, adapter).start();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		if (adapter.mangas.size() != 0) {
			Manga manga = null;

			int num = 0;
			switch (adapter.filterMode) {
			case LibraryAdapter.FILTER_NONE:
				manga = adapter.mangas.get(position);
				break;
			case LibraryAdapter.FILTER_UNREAD:
				for (Manga temp : adapter.mangas)
					if (!temp.category && !temp.read) {
						if (position == num) {
							manga = temp;
							break;
						}
						num++;
					}
				break;
			case LibraryAdapter.FILTER_FAVORITE:
				for (Manga temp : adapter.mangas)
					if (temp.category && temp.favorite) {
						if (position == num) {
							manga = temp;
							break;
						}
						num++;
					}
				break;
			}
			manga.selected = !manga.selected;

			selecting = false;
			for (int i = 0; i < adapter.mangas.size(); i++)
				if (adapter.mangas.get(i).selected)
					selecting = true;
			adapter.notifyDataSetChanged();
			((MainActivity) this.getActivity()).invalidateOptionsMenu();

			if (selecting && aMode == null)
				aMode = this.getSherlockActivity().startActionMode(new LibrarySelect());
			if (!selecting && aMode != null)
				aMode.finish();
			return true;
		}
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		this.spinnerSelect(itemPosition);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_info:
			MangaDatabase md = new MangaDatabase(getActivity());
			String real_name = manga_name;
			int code = 0;
			int source = 0;
			Cursor c = md.getManga(manga_name);
			if (c.moveToFirst()) {
				real_name = c.getString(MangaDatabase.MANGA_NAME);
				code = c.getInt(MangaDatabase.MANGA_CODE);
				source = c.getInt(MangaDatabase.MANGA_SOURCE);
			}
			c.close();
			md.close();

			if (source == MangaPlus.SOURCE_MANGAPANDA) {
				Intent intent = new Intent(getActivity(), MangaInfo.class);
				intent.putExtra("manga", real_name);
				intent.putExtra("name", real_name);
				intent.putExtra("source", source);
				startActivity(intent);
			}
			if (source == MangaPlus.SOURCE_MANGAFOX) {
				Intent intent = new Intent(getActivity(), MangaInfo.class);
				intent.putExtra("manga", real_name);
				intent.putExtra("name", real_name);
				intent.putExtra("source", source);
				startActivity(intent);
			}
			if (source == MangaPlus.SOURCE_BATOTO) {
				if (code != 0) {
					Intent intent = new Intent(this.getActivity(), MangaInfo.class);
					intent.putExtra("name", real_name);
					intent.putExtra("manga", Integer.toString(code));
					intent.putExtra("source", source);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), MangaSearchActivity.class);
					intent.putExtra("SEARCH", real_name);
					startActivity(intent);
				}
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		new LibraryBuilderThread(this, directory, adapter).start();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}

		if (adapter != null)
			if (adapter.mangas != null) {
				adapter.mangas.clear();
				adapter.notifyDataSetInvalidated();
			}
		savedState.putString("directory", directory);
		savedState.putString("manga_name", manga_name);
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// One past the last visible position. Example: first 6 with 9 visible gives 15.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Marks each selected chapter read in memory and in the database, keyed by its parent folder
	 * name; categories are skipped. Dropping the image makes the loader redraw the cover with a
	 * full green bar.
	 */
	private void readAll(ActionMode mode) {
		MangaDatabase db = new MangaDatabase(getActivity());
		for (int i = 0; i < adapter.mangas.size(); i++) {
			Manga man = adapter.mangas.get(i);
			if (man.selected && !man.category) {
				man.read = true;
				man.image = null;
				db.updateFile(new File(man.fileName).getParentFile().getName(), man.realName, true);
			}
		}

		db.close();
		mode.finish();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stops the loader and scrolls to the top before the list changes folder.
	 */
	public void resetGrid() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}

		if (this.listview != null) {
			listview.setSelection(0);
		}
	}

	/**
	 * Re-registering the spinner makes the action bar redraw it with the new title; before
	 * onCreateView creates the spinner the call does nothing.
	 */
	public void setTitle(CharSequence title) {
		if (title != null)
			if (this.filterSpinner != null) {
				filterSpinner.setTitle(title.toString());
				ActionBar bar = this.getSherlockActivity().getSupportActionBar();
				bar.setListNavigationCallbacks(filterSpinner, this);
			}
	}

	public void spinnerSelect(int itemPosition) {
		adapter.filterMode = itemPosition;
		GlobalFunctions.Message(this.getClass().getSimpleName(), "Filter mode: " + itemPosition);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adapter for the action bar's filter list: one row per tabNames entry. The collapsed view
	 * shows the title and the selected filter upper-cased; the drop-down shows filter names. The
	 * context is held weakly, and no view is built once it is gone.
	 */
	private class FilterSpinner implements SpinnerAdapter {
		WeakReference<Context> wfContext;
		String title = "";

		public FilterSpinner(Context context) {
			wfContext = new WeakReference<Context>(context);
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.tabNames).length;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = null;
			if (wfContext.get() != null) {
				Context context = wfContext.get();
				if (convertView == null)
					layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.spinner_dropdown, null);
				else
					layout = (LinearLayout) convertView;
				TextView text = (TextView) layout.findViewById(R.id.title);
				text.setText(getResources().getStringArray(R.array.tabNames)[position]);
			}
			return layout;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			if (wfContext.get() != null) {
				Context context = wfContext.get();
				if (convertView == null)
					layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.spinner_title, null);
				else
					layout = (RelativeLayout) convertView;
				TextView text = (TextView) layout.findViewById(R.id.title);
				text.setText(title);
				TextView filter = (TextView) layout.findViewById(R.id.filter);
				filter.setText(getResources().getStringArray(R.array.tabNames)[position].toUpperCase());
			}
			return layout;
		}

		@Override
		public int getViewTypeCount() {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
	}

	/**
	 * One list entry: a category folder when category is true, else a chapter archive. realName is
	 * the database key, progress is a fraction of pages, and image is the cover owned by the
	 * entry.
	 */
	public static class Manga {
		String name;
		String fileName;
		String realName;
		Bitmap image = null;
		int source = -1;
		float progress = 0;
		boolean read = false;
		boolean favorite = false;
		boolean selected = false;
		boolean loaded = false;
		boolean shown = false;
		boolean category = false;
		boolean fake = false;
	}

	private class LibrarySelect implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.menu_read:
				readAll(mode);
				result = true;
				break;
			case R.id.menu_delete:
				deleteAll(mode);
				result = true;
				break;
			// Sets flags directly without going through onItemLongClick, so selecting and aMode
			// are left as they are.
			case R.id.menu_selectAll:
				for (int i = 0; i < adapter.mangas.size(); i++)
					adapter.mangas.get(i).selected = true;
				adapter.notifyDataSetChanged();
				((MainActivity) getSherlockActivity()).invalidateOptionsMenu();
				result = true;
				break;
			default:
				result = false;
			}
			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.fragment_select, menu);
			selecting = true;
			return true;
		}

		/**
		 * Runs on finish from any path, clearing every flag so no stale selection survives.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selecting = false;
			for (int i = 0; i < adapter.mangas.size(); i++)
				adapter.mangas.get(i).selected = false;
			aMode = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Sweeps the whole list repeatedly until interrupted or the list is null, loading covers near
	 * the visible range and releasing distant ones. An interrupt found per item throws to the
	 * outer catch, ending the thread silently. It sleeps 100 ms after an idle sweep and 10 ms
	 * after one that did work.
	 */
	public class MangaLoader extends Thread {
		@Override
		public void run() {
			try {
				while (adapter.mangas != null) {
					boolean hasLoaded = false;
					for (int i = 0; i < adapter.mangas.size(); i++) {
						if (Thread.interrupted())
							throw new Exception();
						coverWidth = gridWidth;
						coverHeight = (int) (coverWidth * 1.61f);

						int position = 0;
						boolean forceUnload = false;
						Manga manga = adapter.mangas.get(i);
						switch (adapter.filterMode) {
						case LibraryAdapter.FILTER_NONE:
							position = i;
							break;
						// Filtered, the position counts the items before i that the adapter shows.
						case LibraryAdapter.FILTER_UNREAD:
							for (int j = 0; j < i; j++)
								if (!adapter.mangas.get(j).read && !adapter.mangas.get(j).category)
									position++;
							break;
						case LibraryAdapter.FILTER_FAVORITE:
							for (int j = 0; j < i; j++)
								if (adapter.mangas.get(j).favorite && adapter.mangas.get(j).category)
									position++;
							break;
						}
						// The count of items before i can never exceed i; the clamp keeps the
						// FILTER_NONE bound for the other modes.
						if (position > i)
							position = i;
						// Items hidden by the active filter are released even inside the visible
						// range.
						if (adapter.filterMode == LibraryAdapter.FILTER_UNREAD && manga.read)
							forceUnload = true;
						if (adapter.filterMode == LibraryAdapter.FILTER_FAVORITE && !manga.favorite)
							forceUnload = true;

						// Load covers near the visible range, release those far away from it
						boolean refresh = false;
						// Load window is first..last+4; release happens at or below first-4 or at
						// or above last+8. Between them an item keeps its state. Example: first
						// 10, last 19 loads 10 to 23 and releases 6 or less and 27 or more.
						if (position >= firstVisibleItem && position <= lastVisibleItem + 4 && manga != null
								&& manga.image == null && !forceUnload) {
							MangaDatabase db = new MangaDatabase(getActivity());
							hasLoaded = true;

							try {
								if (!manga.category) {
									loadChapterCover(manga, db);
									refresh = true;
								} else {
									loadDirectoryCover(manga, db);
									refresh = true;
								}
							} catch (Exception e) {}
							db.close();
						} else if (position <= firstVisibleItem - 4 || position >= lastVisibleItem + 8 || forceUnload) {
							hasLoaded = true;
							if (manga != null)
								if (manga.image != null) {
									manga.image.recycle();
									manga.image = null;
									manga.loaded = false;
									refresh = true;
								}
						}

						if (refresh) {
							// Thread.interrupted clears the flag, so a stop requested during a
							// load ends the thread here instead of posting a refresh.
							if (Thread.interrupted())
								return;
							else {
								Activity act = getActivity();
								if (act != null)
									act.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
							}
						}
					}
					if (!hasLoaded)
						Thread.sleep(100);
					else
						Thread.sleep(10);
				}
			} catch (Exception e) {}
		}
	}
}
