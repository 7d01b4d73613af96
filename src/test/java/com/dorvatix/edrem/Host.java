package com.dorvatix.edrem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dorvatix.edrem.util.MangaDatabase;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves out: the sites stand-in as the JVM's proxy, the database
 * that MainActivity creates at launch, a DownloadService handed to the app's bindService calls,
 * and waiting while the app's threads post back to the main looper.
 */
class Host {
	/**
	 * Returns the stand-in's port.
	 */
	static int startSites() throws Exception {
		int port = sites.SitesServer.startAsProxy();
		new MangaDatabase(RuntimeEnvironment.getApplication()).close();
		return port;
	}

	static DownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		return service;
	}

	/**
	 * Runs the main looper until done holds, for at most 20 seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}
}
