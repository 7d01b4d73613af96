package com.dorvatix.edrem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dorvatix.edrem.interfaces.BaseMangaInterface;
import com.dorvatix.edrem.interfaces.MangaInterfaceCallback;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

/**
 * Walks the auto-update rows one at a time. Each getInfo result comes back through onResults,
 * which moves the cursor forward and calls getNext again. The fields are volatile because those
 * callbacks may arrive on another thread.
 */
public class UpdateService extends Service implements MangaInterfaceCallback {
	private Messenger messenger = null;
	
	private MangaDatabase mangaDatabase;
	private volatile Cursor cursor;
	private volatile boolean updated;
	
	private BaseMangaInterface mangaInterface;
	
	/**
	 * Rows already flagged updateable are skipped through recursion, so the stack depth grows
	 * with each run of consecutive flagged rows.
	 */
	private void getNext() {
		if (!cursor.isAfterLast()) {
			mangaInterface = MangaPlus.getInterface(cursor.getInt(MangaDatabase.UPDATE_SOURCE));
			if (cursor.getInt(MangaDatabase.UPDATE_UPDATEABLE) <= 0) { // TODO implement another way of checking (check if end or something...)
				// MangaPanda and MangaFox pass the name as both arguments; other sources pass the
				// stored code as the second argument.
				if (cursor.getInt(MangaDatabase.UPDATE_SOURCE) == MangaPlus.SOURCE_MANGAPANDA) {
					mangaInterface.getInfo(cursor.getString(MangaDatabase.UPDATE_NAME), cursor.getString(MangaDatabase.UPDATE_NAME), this);
				} else if (cursor.getInt(MangaDatabase.UPDATE_SOURCE) == MangaPlus.SOURCE_MANGAFOX) { // TODO Region specific code... bad!
					mangaInterface.getInfo(cursor.getString(MangaDatabase.UPDATE_NAME), cursor.getString(MangaDatabase.UPDATE_NAME), this);
				} else {
					mangaInterface.getInfo(cursor.getString(MangaDatabase.UPDATE_NAME), cursor.getString(MangaDatabase.UPDATE_CODE), this);
				}
			} else {
				// Already marked as updateable, skip to the next entry
				cursor.moveToNext();
				getNext();
			}
		} else {
			cursor.close();
			
			// A notification is posted only when no Messenger was given and something was updated.
			// Otherwise an empty Message signals the caller, and any exception from send is
			// swallowed.
			if (messenger == null && updated)
				sendNotification();
			else {
				Message msg = Message.obtain();
				try {
					messenger.send(msg);
				} catch (Exception e) {
					
				}
			}
			
			mangaDatabase.close();
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Start-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onResults(String code, BaseMangaInterface.MangaInfoResult manga) {
		if (manga != null) {
			// A null result means the lookup failed, and the walk still moves on. With 12 stored
			// and 14 fetched chapters, the code of chapters[12], chapter 13, is saved under the
			// result's name.
			if (cursor.getInt(MangaDatabase.UPDATE_CHAPTERS) < manga.chapters.size()) {
				GlobalFunctions.Message(getClass().getName(), "Chapter id: " + manga.chapters.get(cursor.getInt(MangaDatabase.UPDATE_CHAPTERS)).code);
				
				mangaDatabase.updateAutoUpdate(manga.name, manga.chapters.get(cursor.getInt(MangaDatabase.UPDATE_CHAPTERS)).code);
				updated = true;
			}
		}
		
		cursor.moveToNext();
		getNext();
	}
	
	public int onStartCommand(Intent intent, int flags, int id) {
		GlobalFunctions.Message(getClass().getSimpleName(), "Starting update service");
		
		// A null intent, or one without a Messenger, leaves messenger unchanged.
		if (intent != null && intent.hasExtra("EXTRA_MESSENGER"))
			messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
		
		// A start during a walk leaves that walk to finish; it answers the newest Messenger.
		if (cursor != null && !cursor.isClosed())
			return START_STICKY;
		
		mangaDatabase = new MangaDatabase(this);
		cursor = mangaDatabase.getAutoUpdate();
		mangaInterface = null;
		updated = false;
		
		if (cursor.moveToFirst()) {
			getNext();
			
			// Sticky only while rows remain to check; an empty table stops at once.
			return START_STICKY;
		} else {
			cursor.close();
			mangaDatabase.close();
			
			return START_NOT_STICKY;
		}
	}
	
	// create the notification
	private void sendNotification() {
		// show message
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("UPDATE", true);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, replacing its
		// extras.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The lights blink 600 ms on and 1800 ms off.
		NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(UpdateService.this)
				.setContentTitle("Manga Plus")
				.setContentText("Updates available")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setLights(getResources().getColor(R.color.blueTheme), 600, 1800)
				.setOngoing(false);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle("Updates for:");
			
			// Lists every row flagged updateable, not just the rows found in this run, and the
			// total counts all of them.
			Cursor cursor = mangaDatabase.getAutoUpdate();
			int updates = 0;
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (cursor.getInt(MangaDatabase.UPDATE_UPDATEABLE) > 0) {
						style.addLine(cursor.getString(MangaDatabase.UPDATE_NAME));
						updates++;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			
			style.setSummaryText("Total: "+updates);
			
			notification_builder.setStyle(style);
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = notification_builder.build();
		// The fixed id replaces any earlier update notification.
		manager.notify(MangaPlus.NOTIFICATION_UPDATE, notification);
	}
}
