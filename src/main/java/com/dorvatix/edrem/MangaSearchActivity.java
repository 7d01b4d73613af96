/*
 * Runs a manga search, by text or by genre, across three source interfaces and shows the merged
 * hits in a list in portrait or a grid in landscape. Each onResume calls getSearch, which rebuilds
 * the screen, restores or resets the shared result list, reads the query from the intent or saved
 * state, starts every interface's search with this activity, and starts a cover thread.
 * onSearchResult applies each reported result on the UI thread, merging hits with the same name
 * and recording which sources carry them. The cover thread polls every 100 ms, loading covers for
 * rows near the screen and freeing distant ones. onPause and a row click both stop the thread and
 * kill the interfaces.
 */
package com.dorvatix.edrem;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorvatix.edrem.exceptions.NotFoundException;
import com.dorvatix.edrem.interfaces.BaseMangaInterface;
import com.dorvatix.edrem.interfaces.BatotoInterface;
import com.dorvatix.edrem.interfaces.MangaFoxInterface;
import com.dorvatix.edrem.interfaces.MangaPandaInterface;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MangaSearchActivity extends SherlockActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Last bundle handed to onCreate or onSaveInstanceState; getSearch reads it on each resume, so
	 * the newest saved state wins.
	 */
	public Bundle saveState;
	public String searchTerm;
	/**
	 * -1 marks a text search; a value of 0 or more indexes MangaPlus.genres.
	 */
	public int genreSearch = -1;
	/**
	 * Counts RETURN_NEW callbacks, duplicates included; it is set to the list size when saved
	 * results are restored.
	 */
	public volatile int results = 0;
	private Thread coverThread;
	private LinearLayout layout;
	private List<BaseMangaInterface> mangaInterface = new ArrayList<BaseMangaInterface>();
	
	/**
	 * Decodes a stored cover scaled to about 120 px wide. Example: a 600 px image gives 600/120 =
	 * 5, which the decoder rounds down to a power of two, 4, giving 150 px; under 120 px the
	 * factor is 0 and the image is decoded at full size.
	 */
	private Bitmap imageLoad(String name) throws IOException
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and returns no bitmap.
		opts.inJustDecodeBounds = true;
		FileInputStream file = openFileInput(name);
		Bitmap bit = BitmapFactory.decodeStream(file, null, opts);
		file.close();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = (int)(opts.outWidth / 120f);
		// The first decode used up the stream, so the file is opened again.
		file = openFileInput(name);
		bit = BitmapFactory.decodeStream(file, null, opts);
		file.close();
		return bit;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one.
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		// The screen is built in onResume instead, so a pause and resume restarts the searches.
		saveState = savedState;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getSearch(saveState);
	}
	
	public void onStart()
	{
		super.onStart();
		
		// Check for proper google analytics control
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// A missing key means no tracking, whatever the default passed to getBoolean.
		if(prefs.contains("trackAnalytics") && prefs.getBoolean("trackAnalytics", true))
		{
			EasyTracker.getInstance().activityStart(this);
		}
	}
	
	public void onStop()
	{
		super.onStop();
		
		// Check for proper google analytics control
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Same test as onStart, so activityStop only follows an activityStart.
		if(prefs.contains("trackAnalytics") && prefs.getBoolean("trackAnalytics", true))
		{
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// When results exist, the list is saved and the query is not; otherwise the query is saved
		// so the search can run again.
		if(mangas != null && mangas.size() > 0)
		{
			// The cast holds because getSearch fills mangas only with ArrayList instances.
			savedState.putParcelableArrayList("mangaResults", (ArrayList<SearchResult>)mangas);
		}
		else
		{
			savedState.putString("searchTerm", searchTerm);
			savedState.putInt("genreSearch", genreSearch);
		}
		saveState = savedState;
		super.onSaveInstanceState(savedState);
	}
	
	@Override
	public void onPause()
	{
		// getSearch makes a new thread and new interfaces on resume, so the old ones are stopped
		// here.
		if(coverThread != null)
		{
			coverThread.interrupt();
		}
		
		for(int i=0; i < mangaInterface.size();i++)
		{
			mangaInterface.get(i).kill();
		}
		super.onPause();
	}
	
	public AbsListView list;
	private SearchAdapter adapter;
	private void getSearch(Bundle savedState)
	{
		// Replacing the content view each time drops any list and spinner from an earlier call.
		setContentView(R.layout.search);
		
    	AdView adview = (AdView) findViewById(R.id.adView);
    	// Pro users get no ad view at all; others load an ad into it.
    	if(GlobalFunctions.isProInstalled(this))
    	{
    		((RelativeLayout) adview.getParent()).removeView(adview);
    	}
    	else
    	{
    		adview.loadAd(new AdRequest());
    	}
		
		layout = (LinearLayout)findViewById(R.id.searchContainer);
		adapter = new SearchAdapter();
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			list = new ListView(this);
			list.setOnItemClickListener(this);
			((ListView)list).setDivider(null);
			((ListView)list).setAdapter(adapter);
			((ListView)list).setCacheColorHint(getResources().getColor(R.color.ltGray));
		}
		else
		{
			list = new GridView(this);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			((GridView)list).setNumColumns(GridView.AUTO_FIT);
			((GridView)list).setHorizontalSpacing((int)(10 * metrics.density));
			((GridView)list).setAdapter(adapter);
		}
		
		list.setOnItemClickListener(this);
		
        ActionBar actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
		layout.addView(list);
		
		// Restored results are shown at once without the spinner, but the searches below still run
		// and their hits merge by name.
		if(savedState != null && savedState.containsKey("mangaResults"))
		{
			mangas = savedState.getParcelableArrayList("mangaResults");
			View v = findViewById(R.id.progress);
			layout.removeView(v);
			// Results stack from the top once the spinner is gone.
			layout.setGravity(Gravity.TOP);
			results = mangas.size();
			adapter.notifyDataSetChanged();
		}
		else
		{
			mangas = new ArrayList<SearchResult>();
			results = 0;
			searchTerm = "";
		}
		
		Intent intent = getIntent();
		
		// A search query or a view URI supplies the term; otherwise the extras give a genre and an
		// optional term.
		if(Intent.ACTION_SEARCH.equals(intent.getAction()))
    	{
    		searchTerm = intent.getStringExtra(SearchManager.QUERY);
    		actionBar.setTitle(searchTerm);
    	}
    	else if(Intent.ACTION_VIEW.equals(intent.getAction()))
    	{
    		searchTerm = intent.getDataString();
    		actionBar.setTitle(searchTerm);
    	}
    	else
    	{
    		Bundle extras = intent.getExtras();
			// A SEARCH extra overrides the genre: genreSearch returns to -1 and the title shows
			// the term.
			genreSearch = extras.getInt("GENRE");
			searchTerm = extras.getString("SEARCH");
			actionBar.setTitle(MangaPlus.genres[genreSearch]);
			if(searchTerm != null)
			{
				genreSearch = -1;
				actionBar.setTitle(searchTerm);
			}
    	}
		
		// A query saved because there were no results overrides the one in the intent.
		if(savedState != null && savedState.containsKey("searchTerm"))
		{
			searchTerm = savedState.getString("searchTerm");
			genreSearch = savedState.getInt("genreSearch");
			if(genreSearch >= 0)
				actionBar.setTitle(MangaPlus.genres[genreSearch]);
			else
				actionBar.setTitle(searchTerm);
		}
		
		// Fresh interface objects each time, since onPause killed the previous ones.
		mangaInterface.clear();
		mangaInterface.add(new BatotoInterface());
		mangaInterface.add(new MangaPandaInterface());
		mangaInterface.add(new MangaFoxInterface());
		
		for(int i=0; i < mangaInterface.size(); i++)
		{
			mangaInterface.get(i).search(this);
		}
		
		coverThread = new SearchCoverThread();
		coverThread.start();
	}
	
	/**
	 * Shared by the UI thread, which changes it, and the cover thread, which reads it.
	 */
	public volatile List<SearchResult> mangas = null;
	
	/**
	 * returnType is one of BaseMangaInterface's RETURN_ codes. Lists and views change only inside
	 * runOnUiThread.
	 */
	public void onSearchResult(final int returnType, final SearchResult result)
	{
		// The error and no-results cases act only while the spinner view exists, that is, before
		// any result has arrived.
		if(returnType == BaseMangaInterface.RETURN_ERROR)
		{
			runOnUiThread(new Runnable(){
				public void run()
				{
					LinearLayout v = (LinearLayout) layout.findViewById(R.id.progress);
					if(v != null)
					{
						v.removeAllViews();
						LinearLayout newLay = (LinearLayout) getLayoutInflater().inflate(R.layout.timeout, null);
						// Retry goes to onClick, which reruns the whole search.
						newLay.findViewById(R.id.retry).setOnClickListener(MangaSearchActivity.this);
						v.addView(newLay);
					}
				}
			});
		}
		else if(returnType == BaseMangaInterface.RETURN_NORESULTS)
		{
			runOnUiThread(new Runnable(){
				public void run()
				{
					LinearLayout v = (LinearLayout) layout.findViewById(R.id.progress);
					if(v != null)
					{
						v.removeAllViews();
						TextView text = new TextView(MangaSearchActivity.this);
						text.setText("No Search Results");
						v.addView(text);
					}
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable(){
				public void run()
				{
					if(returnType == BaseMangaInterface.RETURN_NEW)
		    		{
						MangaSearchActivity.this.results++;
						LinearLayout v = (LinearLayout) layout.findViewById(R.id.progress);
						if(v != null)
						{
							layout.removeView(v);
							layout.setGravity(Gravity.TOP);
						}
		    			
						// Check for duplicates
		    			boolean add = true;
		    			SearchResult curManga = null;
		    			// A new name goes at the end, or at the slot of an entry with the same
		    			// index; a later matching index overrides an earlier one.
		    			int pos = mangas.size();
		    			for(int i=0; i < mangas.size(); i++)
		    			{
		    				// Check for match position
		    				if(result.index == mangas.get(i).index)
		    					pos = i;
		    				
		    				// Names count as duplicates only when they match exactly.
		    				if(mangas.get(i).name.compareTo(result.name) == 0)
		    				{
		    					add = false;
		    					curManga = mangas.get(i);
		    					break;
		    				}
		    			}
		    			
		    			if(add)
		    			{
		    				mangas.add(pos, result);
		    			}
		    			else 
		    			{
		    				// rank is the first preference slot holding the new result's source.
		    				// rank2 is the first slot whose bits overlap the existing entry's
		    				// sources, the best one it has. A lower rank means a more preferred source.
		    				int rank = -1;
		    				int rank2 = -1;
		    				
		    				// Use the rank of the source
		    				SharedPreferences prefs = getSharedPreferences("sources", MODE_PRIVATE);
		    				// Example: if slot 0 holds the new hit's source bit and the existing
		    				// entry only has the bit stored in slot 2, rank is 0 and rank2 is 2.
		    				for(int i=0; i < MangaPlus.getInterfaceCount(); i++)
		    				{
		    					if(rank < 0)
			    					if(prefs.getInt("source"+i, MangaPlus.defaultSources[i]) == result.source)
			    						rank = i;
		    					
		    					if(rank2 < 0 && (prefs.getInt("source"+i, MangaPlus.defaultSources[i]) & curManga.source) > 0)
		    					{
		    						rank2 = i;
		    					}
		    				}
		    				
		    				GlobalFunctions.Message(this.getClass().getName(), "Manga: " + result.name + " Rank: " + rank + " Rank2: " + rank2 + " Source: " + MangaPlus.getInterfaceName(result.source));
		    				
		    				// The kept entry gains the new source bit whatever the ranks, so its
		    				// icons show every source found so far.
		    				curManga.source |= result.source;
		    				// With rank 0 and rank2 2, the new hit replaces the old entry, takes
		    				// its merged bits and goes in at pos-1, never below 0.
		    				if(rank < rank2 && pos <= mangas.size())
		    				{
		    					mangas.remove(curManga);
		    					result.source = curManga.source;
		    					mangas.add(Math.max(0,pos-1), result);
		    				}
		    			}
		    		}
		    		else if(returnType == BaseMangaInterface.RETURN_COVER)
		    		{
		    			GlobalFunctions.Message(this.getClass().getName(), "Putting cover art");
				    }
	    			// Runs for RETURN_NEW and RETURN_COVER alike; covers loaded by the thread show
	    			// on the next refresh.
	    			adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void onClick(View view)
	{
		LinearLayout v = (LinearLayout) layout.findViewById(R.id.progress);
		v.removeAllViews();
		// Null skips the saved-state restore, so the list starts empty and the search restarts
		// from the intent.
		getSearch(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.options,menu);
		SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search view is wired only if the search service exists.
		if(searchManager != null)
		{
			search.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(this, MangaInfo.class);
		SearchResult manga = mangas.get(pos);
		intent.putExtra("name", manga.name);
		intent.putExtra("manga", manga.url);
		
		MangaDatabase db = new MangaDatabase(this);
		Cursor c = db.getManga(manga.name);
		
		// A stored source of 0 or less means none is stored for this manga yet.
		if(!c.moveToFirst() || c.getInt(MangaDatabase.MANGA_SOURCE) <= 0)
		{
			// Setup source info
			int[] sources = new int[MangaPlus.getInterfaceCount()];
			SharedPreferences prefs = getSharedPreferences("sources", MODE_PRIVATE);
			for(int i=0; i < MangaPlus.getInterfaceCount(); i++)
    		{
    			sources[i] = prefs.getInt("source"+i, MangaPlus.defaultSources[i]);
    		}
			
			GlobalFunctions.Message(getClass().getSimpleName(), "Source: " + manga.source);
			// Takes the first slot in preference order whose bit the hit carries; if none matches,
			// no source extra is sent.
			for(int i=0; i < sources.length; i++)
			{
				int bit = sources[i];
				if((manga.source & bit) > 0)
				{
					GlobalFunctions.Message(getClass().getSimpleName(), "Chosen source: " + bit);
					intent.putExtra("source", bit);
					break;
				}
			}
		}
		else
		{
			intent.putExtra("source", c.getInt(MangaDatabase.MANGA_SOURCE));
		}
		
		c.close();
		db.close();		
		
		// Stops background work before leaving, as onPause does.
		if(coverThread != null)
		{
			coverThread.interrupt();
		}
		
		for(int i=0; i < mangaInterface.size();i++)
		{
			mangaInterface.get(i).kill();
		}
		startActivity(intent);
	}
	
	
	/**
	 * Binds rows straight from mangas; clicks read mangas by position, so getItem and getItemId
	 * are never needed.
	 */
	public class SearchAdapter extends BaseAdapter
	{
		public SearchAdapter(){}
		
		private class Holder
		{
			ImageView cover;
			TextView title;
			TextView description;
			ImageView mangapanda;
			ImageView batoto;
			ImageView mangafox;
		}
		public int getCount() {
			return mangas == null ? 0 : mangas.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int pos, View cellView, ViewGroup parent) {
			LinearLayout layout;
			// Only new cells fade in and get a Holder; recycled cells reuse their tag.
			if(cellView == null)
			{
				layout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_cell, null);
				Animation anim = AnimationUtils.loadAnimation(MangaSearchActivity.this, android.R.anim.fade_in);
				layout.startAnimation(anim);
				Holder holder = new Holder();
				holder.cover = (ImageView)layout.findViewById(R.id.thumb);
				holder.title = (TextView)layout.findViewById(R.id.title);
				holder.description = (TextView)layout.findViewById(R.id.description);
				holder.mangapanda = (ImageView)layout.findViewById(R.id.mangapanda);
				holder.batoto = (ImageView)layout.findViewById(R.id.batoto);
				holder.mangafox = (ImageView)layout.findViewById(R.id.mangafox);
				layout.setTag(holder);
			}
			else
			{
				layout = (LinearLayout)cellView;
			}
			
			Holder holder = (Holder) layout.getTag();
			SearchResult manga = mangas.get(pos);
			if(manga.image != null)
				holder.cover.setImageBitmap(manga.image);
			else
			{
				holder.cover.setImageResource(R.drawable.nocover);
			}
			
			// Every icon is reset first because a recycled cell still shows the last row's state;
			// MangaFox is cleared, not faded.
			holder.mangapanda.setImageResource(R.drawable.ic_faded_mangapanda);
			holder.batoto.setImageResource(R.drawable.ic_faded_batoto);
			holder.mangafox.setImageDrawable(null);
			if((manga.source & MangaPlus.SOURCE_MANGAPANDA) > 0)
			{
				holder.mangapanda.setImageResource(R.drawable.ic_mini_mangapanda);
			}
			if((manga.source & MangaPlus.SOURCE_BATOTO) > 0)
			{
				holder.batoto.setImageResource(R.drawable.ic_mini_batoto);
			}
			if((manga.source & MangaPlus.SOURCE_MANGAFOX) > 0)
			{
				holder.mangafox.setImageResource(R.drawable.ic_mini_mangafox);
			}
			
			holder.title.setText(manga.name);
			holder.description.setText(manga.description);
			
			return layout;
		}
	}
	
	/**
	 * Loads covers for rows from 2 above to 4 below the visible range, and frees those more than 4
	 * above or 8 below it. Example: with rows 10 to 15 visible it loads 8 to 19, frees below 6 and
	 * above 23, and leaves 6, 7 and 20 to 23 untouched, so small scrolls do not reload covers.
	 */
	private class SearchCoverThread extends Thread
	{
		public void run()
		{
			while(true)
			{	
				// The size is taken once per pass; rows added during the pass wait for the next
				// one.
				int numItems = mangas.size();
				for(int i=0; i < numItems; i++)
				{
					// interrupted() clears the flag, so the thread returns right away instead of
					// testing it again.
					if(interrupted()) return;
					if(i >= list.getFirstVisiblePosition() - 2 && i <= list.getLastVisiblePosition() + 4)
					{
						final SearchResult manga = mangas.get(i);
						if(manga != null && manga.image == null && manga.name != null)
						{
							GlobalFunctions.Message(this.getClass().getSimpleName(), "Cover: " + manga.coverUrl);
							// Covers are stored under the file name made from the manga name, so a
							// cached file is reused on later searches.
							String imgLoc = GlobalFunctions.nameToImage(manga.name)+".jpg";
							try
							{
								manga.image = imageLoad(imgLoc);
								// A null decode, such as from a missing or bad file, is thrown so
								// the catch downloads the cover instead.
								if(manga.image == null)
									throw new Exception();
							}
							catch(Exception e)
							{
								try
								{
									// The download overwrites the cached file and is decoded the
									// same way.
									FileOutputStream fos = openFileOutput(imgLoc, MODE_PRIVATE);
									Downloader.downloadImage(manga.coverUrl, fos);
									manga.image = imageLoad(imgLoc);
								}
								catch(NotFoundException ee)
								{}
								catch(Exception ee)
								{
									e.printStackTrace();
									// Any other failure leaves the row to the next pass, after the
									// pause, and moves on to the other rows.
									continue;
								}
							}
							
							runOnUiThread(new Runnable(){
								public void run()
								{
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
					else if(i < list.getFirstVisiblePosition() - 4 || i > list.getLastVisiblePosition() + 8)
					{
						// Free covers that are far off screen
						final SearchResult manga = mangas.get(i);
						if(manga != null && manga.image != null)
						{
							// Recycling frees the pixel memory at once. It happens on the UI thread
							// after the adapter refresh, so no row draws the freed bitmap.
							final Bitmap image = manga.image;
							manga.image = null;
							runOnUiThread(new Runnable(){
								public void run()
								{
									adapter.notifyDataSetChanged();
									// Recycling frees the pixel memory at once. It happens on the
									// UI thread after the adapter refresh, so no row draws the
									// freed bitmap.
									image.recycle();
								}
							});
						}
					}
				}
				
				try {
					// An interrupt during the pause also ends the thread.
					Thread.sleep(100);
				} catch (InterruptedException e) {return;}
			}
		}
	};
}
