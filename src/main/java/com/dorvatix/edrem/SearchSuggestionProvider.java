/*
 * Answers the search view's suggestion queries by taking the typed text from the URI and returning
 * the cursor from MangaDatabase.getSearchSuggestions unchanged. The database is opened lazily on
 * the first query, not in onCreate. Insert, delete and update change nothing and report no rows.
 */
package com.dorvatix.edrem;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorvatix.edrem.util.MangaDatabase;

/**
 * Serves the search view's suggestions from the search_suggestions table, whose columns already
 * carry the names the search manager reads. A picked suggestion reaches MangaSearchActivity as
 * ACTION_VIEW with the name as data.
 */
public class SearchSuggestionProvider extends ContentProvider {
	/**
	 * Null until the first query, which creates it with the provider's context and keeps it for
	 * later queries.
	 */
	private MangaDatabase db;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The typed text is the last path segment; with nothing typed the path ends at
		// search_suggest_query itself.
		String term = uri.getLastPathSegment();
		if (term == null || term.equals(SearchManager.SUGGEST_URI_PATH_QUERY))
			term = "";
		// Opened here rather than in onCreate, so a provider that never gets a query never opens
		// the database.
		if (db == null)
			db = new MangaDatabase(getContext());
		return db.getSearchSuggestions(term);
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
