/*
 * Runs the app once outside the test suite: main starts the site server as the proxy, runs Screen
 * through JUnitCore, prints any failure traces and exits 0 on success and 1 otherwise. Screen
 * launches MainActivity, prints the title, drawer entries, current section and any visible empty
 * message, then draws the window into a PNG.
 */
package com.dorvatix.edrem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user would: MainActivity under Robolectric, the host here. It prints what
 * the screen holds and saves a screenshot to target/screen.png. The manga sites' stand-in runs
 * first, and the JVM's proxy setting points the app's site URLs at it. Robolectric records startService
 * and bindService but creates no service, so this does the host's part for DownloadService.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		System.out.println("Sites stand-in on port " + sites.SitesServer.startAsProxy());
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit status lets a calling script tell success from failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws Exception {
			Host.bindDownloadService();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			ShadowLooper.idleMainLooper();

			System.out.println("Title: " + activity.getTitle());
			ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
			StringBuilder entries = new StringBuilder();
			for (int i = 0; i < drawer.getAdapter().getCount(); i++)
				entries.append(i == 0 ? "" : ", ").append(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText());
			System.out.println("Drawer: " + entries);
			System.out.println("Section: " + activity.getSupportFragmentManager().findFragmentById(R.id.framelayout).getClass().getSimpleName());
			View empty = activity.findViewById(R.id.empty);
			// The empty view may be missing or hidden, and then nothing is printed for it.
			if (empty != null && empty.getVisibility() == View.VISIBLE)
				System.out.println("Shown: " + ((TextView) empty).getText());

			// Closing the drawers and idling lets the close finish, so the screenshot shows the
			// section rather than the drawer.
			activity.drawerLayout.closeDrawers();
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			// The bitmap matches the decor view's laid-out size, in 32-bit ARGB.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and FileOutputStream needs target/ to
			// exist already.
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/screen.png");
		}
	}
}
