/*
 * Runs a queue of chapter downloads inside a bound service, keeping the list in memory and
 * mirrored in the "downloads" preferences under indexed keys such as name0 and chapter0. A worker
 * thread takes the head item, has its source's interface fetch the pages, zips the numbered page
 * files from private storage into a chapter archive in the storage folder, records it in
 * MangaDatabase and drops the item. retry starts that worker only when not paused, the queue is
 * non-empty, no worker exists and a network is up; pause, removeDownload and onDestroy stop it
 * through kill. Progress and pause share one ongoing notification.
 */
package com.dorvatix.edrem;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dorvatix.edrem.exceptions.NotFoundException;
import com.dorvatix.edrem.interfaces.BaseMangaInterface;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadService extends Service {
	/**
	 * Bound clients get this binder from onBind and call getService to reach the service object
	 * itself rather than an IPC proxy.
	 */
	public class LocalBinder extends Binder {
		DownloadService getService() {
			// Return this instance of DownloadService so clients can call public
			// methods
			return DownloadService.this;
		}
	}
	
	/**
	 * Keeps its runnable so kill can reach the stop flag, which Thread itself does not expose.
	 */
	public class DownloadThread extends Thread {
		public DownloadThread(DownloadRunnable runnable) {
			super(runnable);
			this.runnable = runnable;
		}

		DownloadRunnable runnable;
		
		/**
		 * Stopping is cooperative: nothing is interrupted, and the run loop reads the flag only
		 * after the interface's download returns and again after zipping, so an in-progress fetch
		 * runs on. Clearing the service's thread field lets retry start a replacement straight
		 * away.
		 */
		public void kill(){
			thread=null;
			runnable.killThread = true;
		}
	}

	/**
	 * The same instance is passed into the source interface's download call, so the stop flag
	 * travels with it.
	 */
	public class DownloadRunnable implements Runnable {
		public boolean killThread=false;
		@Override
		public void run() {
			// A partial wake lock keeps the CPU running with the screen off for the whole queue,
			// not per item.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Manga+ Download Service Lock");
			wl.acquire();
			try {
				GlobalFunctions.Message(this.getClass().getSimpleName(), "Starting downloader service thread");
				// The head of the list is always the item being worked on. It leaves the list only
				// after its archive exists, so every failure path keeps the same item.
				while (downloadItem.size() >= 1) {
					DownloadItem dItem = downloadItem.get(0);
					// Resets the notification to 0% for the new head item.
					update(0);
					// Created on every pass; mkdirs just returns false when the folder already
					// exists.
					File folder = new File(MangaPlus.getStorageLocation(DownloadService.this) + GlobalFunctions.mangaNameSafe(dItem.name) + "/");
					folder.mkdirs();
					if (callback != null)
						callback.update();
					GlobalFunctions.Message(this.getClass().getSimpleName(),
							"Item code: " + dItem.code + " : " +
							dItem.source);
					BaseMangaInterface mangaInterface = MangaPlus.getInterface(dItem.source);
					// This call blocks the worker until the interface returns; only then is
					// killThread checked.
					mangaInterface.download(DownloadService.this, dItem, this, dItem.file);
					if(killThread)
						break;
					// Builds the same "Chapter " + chapter name that is recorded in the database
					// below, so the two must stay in step.
					String saveLocation=MangaPlus.getStorageLocation(DownloadService.this) + GlobalFunctions.mangaNameSafe(dItem.name) + "/Chapter " + GlobalFunctions.addZero(dItem.chapter, 4) + ".zip";
					// If the file cannot be opened, fos stays null and the zip write fails inside
					// the try below, which pauses the downloads.
					FileOutputStream fos = null;
					try {
						File f = new File(saveLocation);
						// A false return for an existing archive is ignored; the FileOutputStream
						// then truncates it, so downloading a chapter again overwrites the older
						// zip.
						f.createNewFile();
						fos = new FileOutputStream(f);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
							fos));
					GlobalFunctions.Message(this.getClass().getSimpleName(), "Zipping");
					// Any failure while zipping drops the archive and keeps the current item
					try {
						// Pages are taken as 1 through maxFiles; with maxFiles 0 the loop is
						// skipped and an empty archive is still written and recorded.
						for (int headCount = 1; headCount <= dItem.maxFiles; headCount++) {
							String file = GlobalFunctions.addZero(headCount, 4) + ".jpg";

							ZipEntry ze = new ZipEntry(file);
							zos.putNextEntry(ze);
							GlobalFunctions.Message(this.getClass().getSimpleName(), "Zipping file: " + file);
							// Reads the page from the app's private files directory; a missing
							// page throws FileNotFoundException, which the catch below turns into
							// a deleted archive and a pause.
							FileInputStream tmp = openFileInput(file);

							byte[] buffer = new byte[1024];
							while (true) {
								// Copies in 1024-byte chunks until read returns -1 at end of
								// stream.
								int len = tmp.read(buffer, 0, buffer.length);
								if (len < 0) {
									break;
								}
								if (buffer != null)
									zos.write(buffer, 0, len);
							}
							tmp.close();
							zos.closeEntry();
							// Each page file is deleted right after its entry closes, so a failure
							// part-way leaves only the pages not yet zipped.
							deleteFile(file);
						}
						zos.close();
					} catch (Exception e) {
						try {
							zos.close();
						} catch (Exception e1) {
						}
						new File(saveLocation).delete();
						// Unless the worker was stopped, the item is kept and the downloads pause, so
						// a resume downloads it again from the start.
						if (!killThread)
							pause();
						// pause kills this same worker, so killThread is now true and the retry
						// after the loop is skipped as well.
						break;
					}
					// A worker stopped during zipping leaves here with its item still queued and
					// the archive not recorded.
					if(killThread)
						break;
					if (new File(saveLocation).exists()) {
						// The row stores the manga name and the bare archive file name, not the
						// full path.
						MangaDatabase db = new MangaDatabase(DownloadService.this);
						db.addFile(dItem.name, "Chapter " + GlobalFunctions.addZero(dItem.chapter, 4)
								+ ".zip");
						db.close();
						// The finished item itself is removed, even when the list changed meanwhile.
						synchronized (DownloadService.this) {
							// resave clears the store first, so keys at indexes beyond the new queue
							// length are gone. An empty queue leaves no "empty" key, which recheck
							// reads as true.
							if (downloadItem.remove(dItem))
								resave();
						}
					}
					if (callback != null)
						callback.update();
				}
			} finally {
				// Released even when the interface's download throws.
				wl.release();
			}
			// Clearing the field, while it still holds this worker, lets retry start a fresh one. A
			// killed worker skips retry and leaves restarting to pause, resume or removeDownload.
			if (thread == Thread.currentThread())
				thread = null;
			// When the queue ran dry, retry sees size zero and cancels the notification; an item
			// added just before this point instead starts a new worker, because the field was
			// cleared above.
			if (!killThread)
				retry();
		}
	}
	/**
	 * Fragment told to refresh on changes; null when none is attached, and every call site checks
	 * for that.
	 */
	public DownloadsFragment callback = null;
	/**
	 * Set by pause and cleared by resume; while true, retry does nothing, so even removeDownload
	 * starts no worker.
	 */
	public boolean paused = false;
	private NotificationManager manager;

	/**
	 * One queued chapter. resave persists name, chapter, code, source and file; maxFiles starts at
	 * 0 and sets how many pages the worker zips.
	 */
	public class DownloadItem {
		public String name = null;
		public int chapter = 0;
		public int maxFiles = 0;
		public int file = 0;
		public String code = "";
		public int source = MangaPlus.defaultSources[0];
		public boolean current = false;
		public boolean selected = false;

		public DownloadItem(String name, int chapter, String code, int source) {
			this.name = name;
			this.chapter = chapter;
			this.code = code;
			this.source = source;
		}
	}

	/**
	 * Index 0 is the item the worker handles, and each index doubles as the key suffix in the
	 * preferences store, so changing the list without resave leaves the two out of step.
	 */
	public volatile List<DownloadItem> downloadItem;

	private IBinder binder = new LocalBinder();
	/**
	 * Null when no worker exists; volatile so the worker's end-of-run comparison with
	 * Thread.currentThread sees writes made by pause or removeDownload on other threads.
	 */
	private volatile DownloadThread thread = null;

	/**
	 * Writes only the new entry, under the index equal to the old list size: with two items queued
	 * the new one goes to name2, chapter2 and so on, with its file value starting at 0.
	 */
	public synchronized void addDownload(String name, int chapter, String code, int source) {
		int size = downloadItem.size();
		downloadItem.add(new DownloadItem(name, chapter, code, source));
		SharedPreferences settings = getSharedPreferences("downloads", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("name" + size, name);
		editor.putInt("chapter" + size, chapter);
		editor.putString("code" + size, code);
		editor.putInt("source" + size, source);
		editor.putInt("file" + size, 0);
		editor.putBoolean("empty", false);
		editor.putInt("size", size);
		editor.commit();
		// Adding always clears paused and tries to start the worker.
		resume();
	}

	/**
	 * Saves the URL into a private file, then decodes only the image bounds to check that the
	 * bytes form a picture: a width of zero or less deletes the file and returns false. Download
	 * errors close the stream and are rethrown unchanged, and the timing Downloader returns is
	 * discarded.
	 */
	public boolean downloadImage(String url, String saveLoc) throws MalformedURLException,
			IOException, NotFoundException, java.lang.Exception {
		boolean ret = false;
		FileOutputStream fos = openFileOutput(saveLoc, MODE_PRIVATE);
		try {
			Downloader.downloadImage(url, fos);
		} catch (java.lang.Exception e) {
			fos.close();
			throw e;
		}
		fos.close();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream fis = openFileInput(saveLoc);
		// inJustDecodeBounds fills only the size fields and allocates no pixels.
		BitmapFactory.decodeStream(fis, null, options);
		fis.close();
		if (options.outWidth <= 0) {
			deleteFile(saveLoc);
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		downloadItem = new ArrayList<DownloadItem>();
	}

	public void onStartCommand(Intent intent) {

	}

	/**
	 * kill does not wait for the worker, so its current fetch may still finish after the service
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		GlobalFunctions.Message(this.getClass().getSimpleName(), "Service be dead");
		// The progress and paused notifications share one id.
		manager.cancel(MangaPlus.NOTIFICATION_DOWNLOAD);
		if(thread!=null){
			thread.kill();
			thread=null;
		}
	}

	/**
	 * Called from outside and by the worker itself after a zip failure. It stops the worker, saves
	 * the queue and replaces the progress notification with an ongoing one that opens MainActivity
	 * with the DOWNLOAD extra.
	 */
	public void pause() {
		paused = true;
		manager.cancel(MangaPlus.NOTIFICATION_DOWNLOAD);
		if(thread!=null){
			thread.kill();
			thread=null;
		}
		resave();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("DOWNLOAD", true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT matches update, so both notifications share one
		// PendingIntent and refresh its extras.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext()).setContentTitle("Manga Plus")
						.setContentText("Downloads Paused")
						.setSmallIcon(R.drawable.ic_notification).setContentIntent(resultPendingIntent)
						.setOngoing(true);
		Notification noti = builder.build();
		manager.notify(MangaPlus.NOTIFICATION_DOWNLOAD, noti);
	}

	/**
	 * Restores saved items that come after the in-memory list. Example: one item in memory and
	 * name0 to name2 saved, so index 0 is skipped, 1 and 2 are re-added, and the missing name3
	 * ends the loop. A gap in the indexes stops restoring there. Each re-add goes through
	 * addDownload, which rewrites the same index and clears paused.
	 */
	public void recheck() {
		SharedPreferences settings = getSharedPreferences("downloads", MODE_PRIVATE);
		if (!settings.getBoolean("empty", true)) {
			boolean empty = false;
			int count = 0;
			// Entries already in the list are skipped; saved ones after them are restored
			for (int size = downloadItem.size() - 1; !empty; count++) {
				if (count > size) {
					if (!settings.contains("name" + count)) {
						empty = true;
					} else {
						String name = settings.getString("name" + count, "ERROR");
						int chapter = settings.getInt("chapter" + count, 0);
						String code = settings.getString("code" + count, "");
						int source = settings.getInt("source" + count, MangaPlus.defaultSources[0]);
						GlobalFunctions.Message(this.getClass().getSimpleName(), "Adding "+name+" : "+chapter);
						addDownload(name, chapter, code, source);
					}
				}
			}
		}
		// Runs even when nothing was restored, so a bare recheck also restarts a stalled queue
		// unless paused.
		retry();
	}

	/**
	 * Removing the head while a worker runs stops it and deletes leftover page files from 1 upward
	 * until the first one missing: with pages 1 to 3 present, it deletes three and stops at 4.
	 */
	public synchronized void removeDownload(int pos) {
		if (thread!=null&&pos == 0) {
			thread.kill();
			thread=null;
			boolean done = false;
			int page = 1;
			while (!done) {
				if (deleteFile(GlobalFunctions.addZero(page, 4) + ".jpg"))
					done = false;
				else
					done = true;
				page++;
			}
		}
		if (pos < downloadItem.size()) {
			downloadItem.remove(pos);
			resave();
			if (callback != null)
				callback.update();
			// The notification is cleared, then retry posts a fresh one for the new head if one
			// remains.
			manager.cancel(MangaPlus.NOTIFICATION_DOWNLOAD);
			retry();
		}
	}

	/**
	 * Rewrites the whole store from the list: the clear is committed first, then every item is
	 * written, with "size" holding the count. An empty list commits only the clear.
	 */
	public synchronized void resave() {
		SharedPreferences settings = getSharedPreferences("downloads", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		if (downloadItem.size() > 0) {
			for (int count = 0; count < downloadItem.size(); count++) {
				DownloadItem temp = downloadItem.get(count);
				editor.putString("name" + count, temp.name);
				editor.putInt("chapter" + count, temp.chapter);
				editor.putString("code" + count, temp.code);
				editor.putInt("source" + count, temp.source);
				editor.putInt("file" + count, temp.file);
			}
			editor.putBoolean("empty", false);
			editor.putInt("size", downloadItem.size());
			editor.commit();
		}
	}

	public void resume() {
		paused = false;
		retry();
	}

	/**
	 * Each call resets the notification to 0% even while a worker runs, then starts a worker only
	 * if none exists and a network is connected or connecting. Without a connection the queue
	 * stays intact and nothing runs until the next retry, resume or recheck.
	 */
	private synchronized void retry() {
		if (paused)
			return;
		if (downloadItem.size() == 0) {
			manager.cancel(MangaPlus.NOTIFICATION_DOWNLOAD);
			return;
		}
		update(0);
		if (thread == null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			boolean isConnected=false;
			if(activeNetInfo!=null)
			 isConnected = activeNetInfo.isConnectedOrConnecting();
			if (isConnected) {
				thread = new DownloadThread(new DownloadRunnable());
				thread.start();
			} else
				manager.cancel(MangaPlus.NOTIFICATION_DOWNLOAD);
		}
	}

	/**
	 * Progress is 0 to 100. Before Ice Cream Sandwich the percentage goes into the text instead
	 * of a progress bar.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public synchronized void update(int progress) {
		// Nothing is shown for an empty queue; otherwise the text names the head item, and the
		// callback is refreshed on each call.
		if (downloadItem.size() == 0)
			return;
		DownloadItem dItem = downloadItem.get(0);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("DOWNLOAD", true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(intent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
				.setContentTitle("Manga Plus")
				.setContentText("Downloading "+ dItem.name + " (Chapter " +
								dItem.chapter + ")")
				.setSmallIcon(R.drawable.ic_notification).setContentIntent(resultPendingIntent)
				.setOngoing(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			builder.setContentText(progress + "% " + dItem.name + " (Chapter " +
					dItem.chapter + ")");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			builder.setProgress(100, progress, false);
		if (callback != null)
			callback.update();
		Notification noti = builder.build();
		manager.notify(MangaPlus.NOTIFICATION_DOWNLOAD, noti);
	}
}
