/*
 * Static helpers for the Robolectric tests. Each test's setup calls startSites and then
 * bindDownloadService. The file helpers write fixture zips and covers under the app's storage
 * location and read back what downloads wrote. waitFor lets posted work run while a condition is
 * polled.
 */
package com.dorvatix.edrem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves out: the sites stand-in as the JVM's proxy, the database
 * that MainActivity creates at launch, a DownloadService handed to the app's bindService calls,
 * and waiting while the app's threads post back to the main looper.
 */
public class Host {
	/**
	 * Returns the stand-in's port.
	 */
	static int startSites() throws Exception {
		int port = sites.SitesServer.startAsProxy();
		// Opening and closing a MangaDatabase once creates its tables before any test queries
		// them.
		new MangaDatabase(RuntimeEnvironment.getApplication()).close();
		return port;
	}

	static DownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Every bindService call for DownloadService then receives this instance's binder, so the
		// activities and the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		return service;
	}

	/**
	 * Writes a chapter zip of generated JPEG pages 001.jpg.. in the order given, page n being
	 * 100 + n pixels wide.
	 */
	public static File chapter(File zip, int... pages) throws Exception {
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int page : pages) {
			// Entry names come from the page numbers, not from their position: chapter(zip, 3, 1)
			// writes 003.jpg first.
			out.putNextEntry(new ZipEntry(String.format("%03d.jpg", page)));
			ImageIO.write(new BufferedImage(100 + page, 160, BufferedImage.TYPE_INT_RGB), "jpg", out);
			out.closeEntry();
		}
		out.close();
		return zip;
	}

	/**
	 * The zip that DownloadService writes for a series' chapter.
	 */
	public static File zip(String series, int chapter) {
		// The storage location must end in a separator for this join. Chapter 2 of Naruto becomes
		// Naruto/Chapter 002.zip beneath it.
		return new File(MangaPlus.getStorageLocation(RuntimeEnvironment.getApplication()) + series + "/Chapter "
				+ String.format("%03d", chapter) + ".zip");
	}

	/**
	 * The number of entries, that is of pages, in a chapter zip.
	 */
	public static int pages(File zip) throws Exception {
		ZipFile file = new ZipFile(zip);
		// Counts every entry, so a zip holding anything besides pages would count that too.
		int size = file.size();
		file.close();
		return size;
	}

	/**
	 * Writes a generated JPEG cover.
	 */
	public static void cover(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(90, 150, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/**
	 * Runs the main looper until done holds, for at most 20 seconds.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms bound the wait. On timeout it returns without failing and leaves the
		// failure to the test's own assertion.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// One more idle after the condition holds runs anything the last round posted.
		ShadowLooper.idleMainLooper();
	}
}
