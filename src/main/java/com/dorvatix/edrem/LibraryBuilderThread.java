/*
 * Scans one folder on a background thread and fills a LibraryAdapter's list with one
 * LibraryFragment.Manga per zip archive or subfolder, in name order. Zip entries get their reading
 * progress and finished state from MangaDatabase file records, keyed by parent folder and file
 * name. Folders get their source, favorite flag and name from manga records. Every change to the
 * adapter's list is posted to the UI thread, so the reset queued first runs before the additions.
 * After the scan, a MangaLoader starts for non-text views, and a helper thread waits for all
 * additions before selecting the item after the last read file; a folder with fewer than two
 * entries opens the main activity's left drawer instead.
 */
package com.dorvatix.edrem;

import android.app.Activity;
import android.database.Cursor;
import android.view.Gravity;

import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The fragment and adapter are held only weakly, so a running scan does not keep a closed screen
 * alive; each use reads the reference again.
 */
public class LibraryBuilderThread extends Thread {
    volatile WeakReference<LibraryFragment> fragLibrary;
    final String dir;
    volatile WeakReference<LibraryAdapter> adapter;
    LibraryBuilderThread(LibraryFragment fragLibrary, String dir, LibraryAdapter adapter) {
        this.fragLibrary = new WeakReference<>(fragLibrary);
        this.dir = dir;
        this.adapter = new WeakReference<>(adapter);
    }
    @Override
    public void run() {
        int numMangas;
        // The old list is emptied before being replaced, so any holder of the previous reference
        // sees it empty. Like every change to the list, this runs on the UI thread and is
        // followed by a refresh.
        final LibraryAdapter libraryAdapter = adapter.get();
        // A first scan has no list yet. An empty one shows the same, so it is set at once for the
        // cover loader to find.
        if(libraryAdapter.mangas == null)
            libraryAdapter.mangas = new ArrayList<>();
        // The fragment is read once here to queue the reset; with no activity the reset is not
        // queued.
        Activity activity = fragLibrary.get().getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(libraryAdapter.mangas != null)
                        libraryAdapter.mangas.clear();
                    libraryAdapter.mangas = new ArrayList<>();
                    libraryAdapter.notifyDataSetChanged();
                }
            });
        }
        File d = new File(dir);

        GlobalFunctions.Message(getClass().getSimpleName(), "Scanning: " + dir);
        // listFiles returns null when dir is not a directory or cannot be read, and that counts as
        // zero entries.
        File[] f = d.listFiles();
        if(f != null)
            numMangas = f.length;
        else
            numMangas = 0;
        // Only two or more entries are listed; one entry or none falls through to the drawer code
        // at the end.
        if(numMangas > 1) {
            // Sort entries by name
            boolean flag = false;
            // Bubble sort: passes repeat until one makes no swap. String compareTo compares UTF-16
            // values, so "B" sorts before "a".
            for (;!flag;) {
                flag = true;
                for (int i = 0; i < f.length - 1; i++) {
                    File j = f[i], k = f[i+1];
                    if(j.getName().compareTo(k.getName()) > 0) {
                        f[i] = k;
                        f[i+1] = j;
                        flag = false;
                    }
                }
            }
            // The database needs a Context; with no activity the scan stops without listing
            // anything.
            if(fragLibrary.get().getActivity() == null) {
                return;
            }
            MangaDatabase db = new MangaDatabase(fragLibrary.get().getActivity());
            // The number of entries posted to the list.
            int posted = 0;
            for (int i = 0; i < f.length; i++) {
                // Only zip files and directories become entries; other files are skipped.
                if (GlobalFunctions.fileExt(f[i].getName(), "zip")) {
                    final LibraryFragment.Manga manga = new LibraryFragment.Manga();
                    manga.image = null;
                    // The display name drops everything from the last dot, e.g. "Vol 1.cbz.zip"
                    // gives "Vol 1.cbz".
                    int pos = f[i].getName().lastIndexOf(".");
                    manga.name = f[i].getName().substring(0, pos);
                    manga.fileName = f[i].getAbsolutePath();
                    manga.category = false;
                    // Splitting the absolute path on "/" gives the parent folder as the
                    // second-to-last part and the file name as the last part; this pair is the key
                    // for both addFile and getFile.
                    String[] part = f[i].getAbsolutePath().split("/");
                    db.addFile(part[part.length - 2], part[part.length - 1]);
                    manga.realName = manga.name + ".zip";
                    // Names longer than 25 characters become their first 25 plus "..." unless
                    // the library is a text list.
                    if (manga.name.length() > 25 && adapter.get().viewType != LibraryAdapter.VIEW_TEXT) {
                        manga.name = manga.name.substring(0, 25) + "...";
                    }
                    // Without a row, or if the archive cannot be opened, progress and read keep
                    // the values they had on the new Manga.
                    Cursor c = db.getFile(part[part.length - 2], part[part.length - 1]);
                    if (c.moveToFirst()) {
                        try {
                            File file = new File(manga.fileName);
                            ZipFile zf = new ZipFile(file);
                            Enumeration<? extends ZipEntry> list = zf.entries();
                            // Both arrays are sized by the total entry count so every entry fits.
                            // Only image entries advance count, so a non-image name stored at
                            // name[count] is overwritten by the next entry.
                            String[] name = new String[zf.size()];
                            ZipEntry[] entries = new ZipEntry[zf.size()];
                            int count = 0;
                            while (list.hasMoreElements()) {
                                ZipEntry entry = list.nextElement();
                                name[count] = entry.getName();
                                // Entries ending in jpg, jpeg or png count as pages.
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
                            zf.close();
                            // Saved page index over last image index, e.g. page 9 of 11 images
                            // gives 9 / 10 = 0.9. With one image or none the divisor is 1.
                            manga.progress = (float) c.getInt(MangaDatabase.FILE_PAGE) / Math.max(1, count - 1);
                            manga.read = c.getInt(MangaDatabase.FILE_FINISHED) > 0;
                        } catch (IOException ignored) {
                        }
                    }
                    c.close();
                    // posted counts only the additions actually queued, which is the total the
                    // waiter compares with the list size.
                    if (fragLibrary.get() != null && fragLibrary.get().getActivity() != null) {
                        posted++;
                        fragLibrary.get().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.get().mangas.add(manga);
                                adapter.get().notifyDataSetChanged();
                            }
                        });
                    }
                } else if (f[i].isDirectory()) {
                    // Directories become category entries, which the waiter skips when looking for
                    // the last read file.
                    final LibraryFragment.Manga manga = new LibraryFragment.Manga();
                    manga.image = null;
                    manga.name = f[i].getName();
                    manga.fileName = f[i].getAbsolutePath();
                    manga.category = true;
                    // The row is added under the full folder name before the lookup, and getManga
                    // uses realName because name may already be shortened.
                    db.addManga(manga.name, false, -1, 0);
                    manga.realName = manga.name;
                    if (manga.name.length() > 25 && adapter.get().viewType != LibraryAdapter.VIEW_TEXT) {
                        manga.name = manga.name.substring(0, 25) + "...";
                    }
                    Cursor c = db.getManga(manga.realName);
                    if (c.moveToFirst()) {
                        manga.source = c.getInt(MangaDatabase.MANGA_SOURCE);
                        manga.favorite = c.getInt(MangaDatabase.MANGA_FAVORITE) > 0;
                        // The stored name replaces the shortened one, so the 25-character limit
                        // does not apply to it.
                        manga.name = c.getString(MangaDatabase.MANGA_NAME);
                    }
                    c.close();
                    if (fragLibrary.get() != null && fragLibrary.get().getActivity() != null) {
                        posted++;
                        fragLibrary.get().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.get().mangas.add(manga);
                                adapter.get().notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            // The database is closed after the loop; the loader and waiter started below do not
            // use this instance.
            db.close();
            if(adapter.get() != null) {
                if(adapter.get().viewType != LibraryAdapter.VIEW_TEXT) {
                    // The image loader starts only after every entry has been queued, and not for
                    // a text list.
                    fragLibrary.get().thread = Objects.requireNonNull(fragLibrary.get()).new MangaLoader();
                    fragLibrary.get().thread.start();
                }
            }
            // The waiter below polls every 10 ms until the list holds every posted entry, whatever
            // the filter. A NullPointerException from a cleared reference ends it.
            final int expectedSize = posted;
            // Once all entries are added, scroll to the item after the last read file
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(adapter.get() != null) {
                        try {
                            while (true) {
                                if (expectedSize == adapter.get().mangas.size()) {
                                    int listPosition = adapter.get().mangas.size() - 1;
                                    // Walks back from the end to the last read file, skipping
                                    // categories. Running past index 0 means no scroll.
                                    while (listPosition >= 0) {
                                        if (adapter.get().mangas.get(listPosition).read
                                                && !adapter.get().mangas.get(listPosition).category) {
                                            break;
                                        }
                                        listPosition--;
                                    }
                                    if(listPosition >= 0) {
                                        GlobalFunctions.Message(getClass().getSimpleName(), "First item: " + (listPosition + 1));
                                        // Selects the entry after the last read file, e.g. a last
                                        // read file at index 4 selects 5. The 1-based number
                                        // logged above equals this index.
                                        final int nextPosition = listPosition + 1;
                                        if(fragLibrary.get().getActivity() != null) {
                                            fragLibrary.get().getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The runnable runs later, so listview is checked at
                                                    // that point.
                                                    if(fragLibrary.get().listview != null)
                                                        fragLibrary.get().listview.setSelection(nextPosition);
                                                }
                                            });
                                        }
                                    }
                                    break;
                                }
                                try {
                                    sleep(10);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            }).start();
            if(fragLibrary.get() != null) {
                if(fragLibrary.get().getActivity() != null) {
                    // One last refresh, queued after all the additions.
                    fragLibrary.get().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.get().notifyDataSetChanged();
                        }
                    });
                }
            }
            return;
        }
        // Reached only with fewer than two entries; the list stays as it was reset, and the left
        // drawer of MainActivity is opened.
        Activity act = fragLibrary.get().getActivity();
        if(act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment is read again because this runs later on the UI thread, when it
                    // or its activity may be gone.
                    LibraryFragment frag = fragLibrary.get();
                    if (frag == null) {
                        return;
                    }
                    if (frag.getActivity() == null) {
                        return;
                    }
                    ((MainActivity) frag.getActivity()).drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
    }
}
