/*
 * Robolectric tests of manga search, which asks several manga sites at once and merges their
 * answers into MangaSearchActivity.mangas, where each SearchResult has a name, url, image and
 * source value. Site requests go through the JVM's http.proxyPort to a local server started for
 * each test. Searches run on background threads, so checks poll with Host.waitFor, and every
 * activity built is kept so tearDown can close it. The tests cover genre search from the drawer,
 * the preferred source among merged entries, a genre one source can't search, the empty and
 * failing cases and search suggestions.
 */
package com.dorvatix.edrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatix.edrem.util.MangaDatabase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private int port;
	/**
	 * Every controller built is added here so tearDown closes it even when a test fails.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// The port is kept so a test that points the proxy elsewhere can point it back.
		port = Host.startSites();
	}

	@org.junit.After
	public void tearDown() {
		// Pausing stops the searches and the cover thread.
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
	}

	private MangaSearchActivity search(Intent intent, int expected) throws Exception {
		ActivityController<MangaSearchActivity> controller = Robolectric.buildActivity(MangaSearchActivity.class, intent).setup();
		started.add(controller);
		final MangaSearchActivity activity = controller.get();
		// Done means at least expected results and the progress view gone; answers arriving later
		// can still change the list after this returns.
		Host.waitFor(() -> activity.mangas.size() >= expected && activity.findViewById(R.id.progress) == null);
		return activity;
	}

	private static Intent text(String term) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, term);
	}

	/**
	 * Returns null when no result has that name.
	 */
	private static SearchResult named(MangaSearchActivity activity, String name) {
		for (SearchResult result : activity.mangas)
			if (result.name.equals(name))
				return result;
		return null;
	}

	@Test
	public void genreFromDrawerMergesSourcesAndOpensInfo() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(main);
		ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
		drawer.performItemClick(null, MainActivity.FRAGMENT_SEARCH, 0);
		Host.waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof SearchFragment);
		// The genre list is the first child of the search fragment's root view.
		ListView genres = (ListView) ((ViewGroup) main.get().getSupportFragmentManager().findFragmentById(R.id.framelayout).getView()).getChildAt(0);
		assertEquals("Martial Arts", genres.getAdapter().getItem(15));
		genres.performItemClick(null, 15, 0);
		// The start is only recorded, so the test builds MangaSearchActivity itself from the
		// recorded intent.
		Intent genre = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MangaSearchActivity.class.getName(), genre.getComponent().getClassName());
		assertEquals(15, genre.getIntExtra("GENRE", -1));

		final MangaSearchActivity activity = search(genre, 1);
		// Sources answer separately, so wait until Naruto is one merged entry with source 7 and
		// its cover has loaded.
		Host.waitFor(() -> activity.mangas.get(0).source == 7 && activity.mangas.get(0).image != null);
		SearchResult naruto = activity.mangas.get(0);
		assertEquals("Naruto", naruto.name);
		assertEquals(7, naruto.source);
		assertNotNull(naruto.image);

		activity.onItemClick(null, null, 0, 0);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(MangaInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("Naruto", info.getStringExtra("name"));
		assertEquals("naruto", info.getStringExtra("manga"));
		// The info screen gets a single source, 4 under the default preferences, though the entry
		// carries 7.
		assertEquals(4, info.getIntExtra("source", 0));
	}

	@Test
	public void preferredSourceKeepsEntryWithAllSourceBits() throws Exception {
		// Preferences list source values 1, 2 and 4 in that order; 7 is 1 | 2 | 4, all three.
		RuntimeEnvironment.getApplication().getSharedPreferences("sources", 0).edit()
		.putInt("source0", 1).putInt("source1", 2).putInt("source2", 4).commit();
		final MangaSearchActivity activity = search(text("naruto"), 1);
		Host.waitFor(() -> activity.mangas.get(0).source == 7);
		SearchResult naruto = activity.mangas.get(0);
		assertEquals(7, naruto.source);
		// MangaFox's own result, whose url is empty, is the one kept.
		assertEquals("", naruto.url);
		activity.onItemClick(null, null, 0, 0);
		// The info screen opens from source 1, the first preferred.
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("source", 0));
	}

	@Test
	public void genreUnmappedOnASourceSkipsThatSource() throws Exception {
		// Magic: MangaPanda and MangaFox can search it, Batoto can't, though it carries Fairy Tail.
		final MangaSearchActivity activity = search(new Intent().putExtra("GENRE", 14), 1);
		// The sleep and the always-false wait give late answers time to arrive, so a single result
		// is known to stay single.
		Thread.sleep(1000);
		Host.waitFor(() -> false);
		assertEquals(1, activity.mangas.size());
		assertEquals("Fairy Tail", activity.mangas.get(0).name);
		assertEquals(4, activity.mangas.get(0).source);
	}

	@Test
	public void noResultShowsMessage() throws Exception {
		ActivityController<MangaSearchActivity> controller = Robolectric.buildActivity(MangaSearchActivity.class, text("zzz")).setup();
		started.add(controller);
		final LinearLayout progress = (LinearLayout) controller.get().findViewById(R.id.progress);
		// On no results the progress layout's first child becomes a TextView with the message.
		Host.waitFor(() -> progress.getChildAt(0) instanceof TextView);
		assertEquals("No Search Results", ((TextView) progress.getChildAt(0)).getText().toString());
		assertTrue(controller.get().mangas.isEmpty());
	}

	@Test
	public void failingSourcesShowRetryThatSearchesAgain() throws Exception {
		// Binding to port 0 gets a free port, and closing it at once leaves no listener there, so
		// every proxied request fails.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		closed.close();
		ActivityController<MangaSearchActivity> controller = Robolectric.buildActivity(MangaSearchActivity.class, text("piece")).setup();
		started.add(controller);
		final MangaSearchActivity activity = controller.get();
		Host.waitFor(() -> activity.findViewById(R.id.retry) != null);
		View retry = activity.findViewById(R.id.retry);
		assertNotNull(retry);

		// The proxy points back at the local server before the retry, so the second search
		// succeeds.
		System.setProperty("http.proxyPort", Integer.toString(port));
		retry.performClick();
		// One Piece must come back merged from all three sources.
		Host.waitFor(() -> activity.mangas.size() == 1 && activity.mangas.get(0).source == 7);
		assertEquals("One Piece", activity.mangas.get(0).name);
		assertEquals(7, activity.mangas.get(0).source);
	}

	@Test
	public void suggestionsServedToSearchViewAndAddedOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The authority that the searchable of MangaSearchActivity names.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MangaSearchActivity.class),
				PackageManager.GET_META_DATA);
		// The searchable XML is named in the activity's meta-data; its first start tag is the
		// element that names the suggestion authority.
		XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.searchable"));
		while (xml.getEventType() != XmlResourceParser.START_TAG)
			xml.next();
		String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
		xml.close();
		Robolectric.setupContentProvider(SearchSuggestionProvider.class, authority);
		Uri base = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

		Cursor c = app.getContentResolver().query(Uri.withAppendedPath(base, "naru"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Naruto", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Both the shown text and the intent data are the series name, so picking a suggestion
		// searches for it.
		assertEquals("Naruto", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		c.close();

		// A picked suggestion arrives as ACTION_VIEW with the name as data; its results become
		// suggestions too, each once.
		MangaSearchActivity activity = search(new Intent(Intent.ACTION_VIEW, Uri.parse("Goddess")), 1);
		assertEquals("Ah! My Goddess", named(activity, "Ah! My Goddess").name);
		c = app.getContentResolver().query(Uri.withAppendedPath(base, "godd"), null, null, null, null);
		// "godd" matches exactly one suggestion, so the Goddess result was not stored twice.
		assertEquals(1, c.getCount());
		c.close();
		MangaDatabase db = new MangaDatabase(app);
		// addSearchSuggestion reports whether it added a row; of these three, only Bakuman is new.
		assertFalse(db.addSearchSuggestion("Ah! My Goddess"));
		assertFalse(db.addSearchSuggestion("Piece"));
		assertTrue(db.addSearchSuggestion("Bakuman"));
		db.close();
	}
}
