/*
 * A Robolectric test that follows the home screen stack widget from its data to a tap. It puts two
 * series folders under the storage location, creates a widget for StackWidgetProvider, and asks
 * StackWidgetService's factory for one cover view per series. It then plays the launcher's part by
 * merging an item's fill-in intent into the click template that the provider set. The merged
 * intent must start MainActivity, and MainActivity must open that series' chapter list.
 */
package com.dorvatix.edrem.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorvatix.edrem.Host;
import com.dorvatix.edrem.LibraryFragment;
import com.dorvatix.edrem.MainActivity;
import com.dorvatix.edrem.R;
import com.dorvatix.edrem.util.MangaPlus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void stackShowsSeriesCoversAndTapOpensThatSeries() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String storage = MangaPlus.getStorageLocation(app);
		// Only two series folders exist, so the stack should hold exactly two items. Naruto gets
		// two chapters and a cover made by Host.
		Host.chapter(new File(storage + "One Piece/Chapter 001.zip"), 1);
		Host.chapter(new File(storage + "Naruto/Chapter 001.zip"), 1, 2);
		Host.chapter(new File(storage + "Naruto/Chapter 002.zip"), 1);
		Host.cover(new File(storage + "Naruto/cover.jpg"));
		// A full-size scan as One Piece's cover.
		ImageIO.write(new BufferedImage(1600, 2560, BufferedImage.TYPE_INT_RGB), "jpg", new File(storage + "One Piece/cover.jpg"));

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Creating the widget runs the provider's update, which installs the layout and its click
		// template.
		int id = shadowOf(manager).createWidget(StackWidgetProvider.class, R.layout.widget_stack);
		// The stack view holds the click template that the provider set.
		PendingIntent template = (PendingIntent) shadowOf(manager).getViewFor(id).findViewById(R.id.stack).getTag();

		Intent bind = new Intent(app, StackWidgetService.class);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class).create().get()
				.onGetViewFactory(bind);
		factory.onCreate();
		// The count is one item per series folder, not one per chapter.
		assertEquals(2, factory.getCount());
		RemoteViews item = factory.getViewAt(0);
		// The host's part: a launcher applies a stack item as a collection child, and a tap fills
		// the template in with the item's intent.
		RemoteViews.class.getMethod("addFlags", int.class).invoke(item, 2);
		ImageView cover = (ImageView) item.apply(app, new FrameLayout(app));
		assertTrue(cover.getDrawable() instanceof BitmapDrawable);
		// Item 1 is One Piece, whose cover is the 1600 by 2560 scan.
		ImageView scan = (ImageView) factory.getViewAt(1).apply(app, new FrameLayout(app));
		// The factory scales that scan down so that its bitmap is at most 400 pixels wide.
		assertTrue(((BitmapDrawable) scan.getDrawable()).getBitmap().getWidth() <= 400);
		// Reads the fill-in intent that RemoteViews stored on the applied view under the
		// platform's internal tag id.
		Object response = cover.getTag(Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
		Field fillIn = response.getClass().getDeclaredField("mFillIntent");
		fillIn.setAccessible(true);
		Intent tap = shadowOf(template).getSavedIntent();
		// Merges the item's extras into the template's intent, as a launcher does on a tap.
		tap.fillIn((Intent) fillIn.get(response), 0);
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
		final LibraryFragment library = (LibraryFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
		// Waits until the library has loaded Naruto's two chapters, because the list fills in
		// later.
		Host.waitFor(() -> library.listview.getAdapter().getCount() == 2);
		// The library shows Naruto, the series of item 0, so the tapped item decided which series
		// opened.
		assertEquals("Naruto", library.manga_name);
		assertEquals(2, library.listview.getAdapter().getCount());
		main.pause().stop().destroy();
	}
}
