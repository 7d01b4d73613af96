/*
 * Hosts the app's main screen: a navigation drawer that swaps one of four content fragments into a
 * single frame, plus an ad banner, an action-bar search view and a repeating update alarm. The
 * shared field currentFragment records which fragment is showing. It is set from notification
 * extras or saved state in onCreate, changed by drawer clicks, saved in onSaveInstanceState, and
 * read by recreateFragment to rebuild that fragment. onCreate also runs one-time preference
 * migrations and starts DownloadService. onResume rebuilds the fragment when the settings screen
 * has left the "updated" flag set.
 */
package com.dorvatix.edrem;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorvatix.edrem.interfaces.OnBackPressedListener;
import com.dorvatix.edrem.settings.MangaSettings;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.IOException;

import org.codechimp.apprater.AppRater;

/**
 * The FRAGMENT_* codes share their values with the adapter's first four ITEM_* positions, so a
 * drawer position and a fragment code can be copied into each other directly, as onCreate does
 * with adapter.selected.
 */
public class MainActivity extends SherlockFragmentActivity
{
	public DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	
	public static final int FRAGMENT_LIBRARY = 0;
	public static final int FRAGMENT_SEARCH = 1;
	public static final int FRAGMENT_DOWNLOAD = 2;
	public static final int FRAGMENT_UPDATE = 3;
	
	/**
	 * Survives recreation through the "fragment" key written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	protected int currentFragment = FRAGMENT_LIBRARY;
	
	public void onComplete()
	{
		recreateFragment();
	}
	
	/**
	 * Builds a new instance of whichever fragment currentFragment names and replaces the content
	 * of R.id.framelayout with it, dropping any state the old instance held.
	 */
	public void recreateFragment()
	{
		Fragment frag = null; 
		
		switch(currentFragment)
		{
			case FRAGMENT_LIBRARY:
				frag = new LibraryFragment();
				break;
			case FRAGMENT_SEARCH:
				frag = new SearchFragment();
				break;
			case FRAGMENT_DOWNLOAD:
				frag = new DownloadsFragment();
				break;
			case FRAGMENT_UPDATE:
				frag = new UpdateFragment();
				break;
		}
		
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.framelayout, frag);
		trans.commit();
	}
	
	/**
	 * Runs stepwise migrations keyed on the stored "version" int, and each step raises it. A fresh
	 * install reads 0, so it passes through all four steps in turn, ending at 109 and seeing the
	 * dialog. A user already at 92 runs only the 107 and 109 steps.
	 */
	private void doFirstRun()
	{
		SharedPreferences pref = getSharedPreferences("version", MODE_PRIVATE);
		if(pref.getInt("version", 0) == 0)
		{
		}
		// The version is written before the downloads preferences are cleared, so this step is not
		// repeated on a later launch.
		if(pref.getInt("version", 0) < 87)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("version",87);
			edit.commit();
			
			SharedPreferences downloads = getSharedPreferences("downloads", MODE_PRIVATE);
			edit = downloads.edit();
			edit.clear();
			edit.commit();
		}
		if(pref.getInt("version", 0) < 92)
		{
			SharedPreferences sources = getSharedPreferences("sources", MODE_PRIVATE);
			SharedPreferences.Editor edit = sources.edit();
			// Seeds the three source slots from MangaPlus.defaultSources, which must hold at least
			// three entries.
			edit.putInt("source0", MangaPlus.defaultSources[0]);
			edit.putInt("source1", MangaPlus.defaultSources[1]);
			edit.putInt("source2", MangaPlus.defaultSources[2]);
			edit.commit();
			
			edit = pref.edit();
			edit.putInt("version", 92);
			edit.commit();
		}
		if(pref.getInt("version", 0) < 107)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("version", 107);
			edit.commit();
			
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			settings.edit().remove("storage").commit();
		}
		if(pref.getInt("version", 0) < 109)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("version",109);
			edit.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("MangaFox has recently changed a lot of it's Manga to licensed and stopped hosting them, so MangaFox "
					+ "has been added to the bottom of the download list")
			.setTitle("Problem Downloading?")
			.setIcon(R.drawable.ic_alert);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// Ensures the storage directory exists and places a .nomedia marker in it by appending the
		// name to the storage path. A failure to create the marker is ignored.
		File file = new File(MangaPlus.getStorageLocation(this));
		file.mkdir();
		file = new File(MangaPlus.getStorageLocation(this) + ".nomedia");
		try 
		{
			file.createNewFile();
		} 
		catch (IOException e) 
		{
		}
	}

	/**
	 * Set by setOnBackPressedListener. When it is null or its onBack returns false, the activity
	 * finishes instead of navigating back.
	 */
	OnBackPressedListener onBackPress;
	
	@Override
	public void onBackPressed()
	{
		if (onBackPress == null || onBackPress.onBack() == false)
		{
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Forwarding the new configuration keeps the drawer toggle's icon in step with the action
		// bar.
		drawerToggle.onConfigurationChanged(config);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.viewpager);
		
		AdView adView = (AdView) findViewById(R.id.adView);
		// When isProInstalled is true, the banner is removed from its RelativeLayout parent rather
		// than just left unloaded.
		if(GlobalFunctions.isProInstalled(this) == true)
		{
			RelativeLayout layout = (RelativeLayout) adView.getParent();
			layout.removeView(adView);
		}
		else
			adView.loadAd(new AdRequest());
		
		ActionBar actionbar = getSherlock().getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		
		// A sanity check runs on the database at every creation, and the handle is closed right
		// after.
		MangaDatabase db = new MangaDatabase(this);
		db.sanityCheck();
		db.close();
		
		//Create Updates
		Intent updateIntent = new Intent(this, UpdateReceiver.class);
		// Every onCreate builds an equal PendingIntent with request code 0. AlarmManager cancels
		// an alarm with a matching PendingIntent before setting the new one, so the repeating
		// update is rescheduled instead of stacked.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, updateIntent, 0);
		
		//First update 30 minutes from now, then every 12 hours
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// The elapsed-realtime clock ignores wall-clock changes, and WAKEUP wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
										SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
										AlarmManager.INTERVAL_HALF_DAY,
										pendingIntent);
		
		ListView drawer = (ListView) findViewById(R.id.left_drawer);
		NavigationListAdapter adapter = new NavigationListAdapter(this);
		drawer.setAdapter(adapter);
		drawer.setOnItemClickListener(adapter);
		drawer.setCacheColorHint(getResources().getColor(R.color.backgroundGray));
		drawerList = drawer;
		
		Bundle bundle = getIntent().getExtras();
		
		// The fragment choice below runs on a fresh start or whenever the launching intent carries
		// extras. Extras of "DOWNLOAD" or "UPDATE" also cancel the matching notification, with id
		// 1 or MangaPlus.NOTIFICATION_UPDATE. For example, a tap on the download notification
		// lands on the downloads fragment.
		if (findViewById(R.id.framelayout) != null)
		{
			if(savedInstanceState == null || bundle != null)
			{
				if (bundle != null)
				{
					if (bundle.containsKey("DOWNLOAD"))
					{
						NotificationManager nManager = (NotificationManager) 
								getSystemService(Context.NOTIFICATION_SERVICE);
						nManager.cancel(1);
						adapter.selected = FRAGMENT_DOWNLOAD;
						currentFragment = FRAGMENT_DOWNLOAD;
					}
					else if (bundle.containsKey("UPDATE"))
					{
						NotificationManager nManager = (NotificationManager) 
								getSystemService(Context.NOTIFICATION_SERVICE);
						nManager.cancel(MangaPlus.NOTIFICATION_UPDATE);
						adapter.selected = FRAGMENT_UPDATE;
						currentFragment = FRAGMENT_UPDATE;
					}
					else if (bundle.containsKey("DIRECTORY"))
					{
						adapter.selected = FRAGMENT_LIBRARY;
						currentFragment = FRAGMENT_LIBRARY;
					}
				}
				else
				{
					adapter.selected = FRAGMENT_LIBRARY;
					currentFragment = FRAGMENT_LIBRARY;
				}
			}
		}
		// Saved state wins over the intent-based choice above, so after a rotation the fragment
		// that was showing is kept.
		if (savedInstanceState != null)
		{
			currentFragment = savedInstanceState.getInt("fragment");
			adapter.selected = currentFragment;
		}
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// Both drawer-state descriptions passed here use R.string.resume.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.resume, R.string.resume);
		drawerLayout.setDrawerListener(drawerToggle);
		
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
			
		// Apprater
		AppRater.app_launched(this);
		
		// Convert an int viewType setting to its String form
		try
		{
			// Turns a stored int viewType into its string form. Once the key holds a String,
			// getInt throws ClassCastException and the block is skipped, so the conversion happens
			// only once. On a fresh install getInt returns the default 0 and "0" is stored.
			SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
			int pos = pref.getInt("viewType", 0);
			SharedPreferences.Editor edit = pref.edit();
			edit.remove("viewType");
			edit.putString("viewType", Integer.toString(pos));
			edit.commit();
		}
		catch(ClassCastException e)
		{
		}
		
		// With saved state, the fragment manager restores the existing fragment itself, so a new
		// one is added only on a fresh start.
		if(savedInstanceState == null)
			recreateFragment();
		
		// Turns the heap limit into megabytes. For example, 33554432 bytes gives 33554432 / 1024 /
		// 1024 = 32, which counts as low memory. lowMode is written only when absent, so an
		// explicit user setting is kept.
		int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024/ 1024);
		if (memClass <= 32)
		{
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			if (!settings.contains("lowMode"))
			{
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("lowMode", true);
				edit.commit();
			}
		}
		
		// The application context is used to start DownloadService.
		getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));
		
		// Runs last, after the fragment and service are set up, so any version dialog appears over
		// the finished screen.
		doFirstRun();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics tracking starts only when "trackAnalytics" is both present and true. An absent
		// key means no tracking, even though the getBoolean default is true. onStop applies the
		// same test, so starts and stops stay paired.
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		if (settings.contains("trackAnalytics") && settings.getBoolean("trackAnalytics", true) == true)
			EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Detaching the listener and adapter drops the references that tie the list view to the
		// inner adapter, which holds this activity.
		if(drawerList != null)
		{
			drawerList.setOnItemClickListener(null);
			drawerList.setAdapter(null);
			drawerList = null;
		}
		drawerLayout = null;
		drawerToggle = null;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		if (settings.contains("trackAnalytics") && settings.getBoolean("trackAnalytics", true) == true)
			EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b)
	{
		// Records the current fragment code, which onCreate reads back to choose the fragment and
		// drawer highlight.
		b.putInt("fragment",currentFragment);
		super.onSaveInstanceState(b);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// The ITEM_SETTINGS click sets "updated" just before opening the settings screen. On
		// return the flag is cleared first, then the fragment is rebuilt so it reflects any
		// changed settings.
		boolean updated = settings.getBoolean("updated", false);
		if (updated == true)
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("updated", false);
			edit.commit();
			
			recreateFragment();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.options, menu);
		// Connects the action-bar search view to this activity's searchable configuration when the
		// search service is available.
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
		if (null != searchManager)
		{
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch(item.getItemId())
		{
		// The home button toggles the drawer open or closed and reports the event as handled.
		// Other items go to the superclass.
		case android.R.id.home:
			if(drawerLayout.isDrawerOpen(drawerList))
				drawerLayout.closeDrawer(drawerList);
			else
				drawerLayout.openDrawer(drawerList);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState)
	{
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer's restored open or closed state after
        // creation.
        drawerToggle.syncState();
    }
	
	/**
	 * Serves drawer rows from the parallel arrays icon and name, indexed by position, and handles
	 * their clicks. selected is the position drawn in bold.
	 */
	private class NavigationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		final int ITEM_LIBRARY = 0;
		final int ITEM_SEARCH = 1;
		final int ITEM_DOWNLOAD = 2;
		final int ITEM_UPDATE = 3;
		final int ITEM_SETTINGS = 4;
		final int ITEM_REPORTBUG = 5;
		final int ITEM_PURCHASE = 6;
		
		int[] icon = {R.drawable.ic_navi_library,
				R.drawable.ic_navi_search,
				R.drawable.ic_navi_download,
				R.drawable.ic_navi_update,
				R.drawable.ic_navi_gear,
				R.drawable.ic_navi_bug,
				R.drawable.ic_navi_purchase};
		/**
		 * The order must match the ITEM_* constants and the icon array, since getView and
		 * onItemClick index by position.
		 */
		final int[] name = {R.string.navi_library,
				R.string.navi_search,
				R.string.navi_downloads,
				R.string.navi_updates,
				R.string.navi_settings,
				R.string.navi_bugreport,
				R.string.navi_purchase};
		public int selected;
		boolean pro;
		
		NavigationListAdapter(Context context)
		{
			selected = ITEM_LIBRARY;
			pro = GlobalFunctions.isProInstalled(context);
		}

		@Override
		public int getCount()
		{
			int num = name.length;
			if(pro)
				num--;
			return num;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent)
		{
			// Reuses the recycled row when it is a TextView, otherwise inflates
			// navigation_list_item.
			TextView grid = null;
			if (rowView != null)
			{
				try
				{
					grid = (TextView) rowView;
				}
				catch (ClassCastException e)
				{
					grid = (TextView) LayoutInflater.from(MainActivity.this).inflate(R.layout.navigation_list_item, null);
				}
			}
			else
			{
				grid = (TextView) LayoutInflater.from(MainActivity.this).inflate(R.layout.navigation_list_item, null);
			}
			
			grid.setText(getResources().getString(name[position]));
			// A zero entry in icon would mean the row gets no left drawable.
			if(icon[position] != 0)
				grid.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(icon[position]), null, null, null);
			
			if(selected == position)
			{
				grid.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				grid.setTypeface(null, Typeface.NORMAL);
			}
			
			// The ITEM_REPORTBUG row shows R.string.navi_beta in place of its entry from name.
			if (position == ITEM_REPORTBUG)
				grid.setText(R.string.navi_beta);

			return grid;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ActionBar actionbar = getSherlock().getActionBar();
			
			switch(position)
			{
			case ITEM_LIBRARY:
				if(currentFragment != FRAGMENT_LIBRARY)
				{
					currentFragment = FRAGMENT_LIBRARY;
					if(findViewById(R.id.framelayout) != null)
					{
						Fragment frag = new LibraryFragment();
						
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						trans.replace(R.id.framelayout, frag);
						trans.commit();
		
						drawerLayout.closeDrawer(drawerList);
					}
					selected = position;
					notifyDataSetChanged();
				}
				break;
			case ITEM_SEARCH:
				if(currentFragment != FRAGMENT_SEARCH)
				{
					currentFragment = FRAGMENT_SEARCH;
					if(findViewById(R.id.framelayout) != null)
					{
						Fragment frag = new SearchFragment();
						
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						trans.replace(R.id.framelayout, frag);
						trans.commit();
		
						drawerLayout.closeDrawer(drawerList);
					}
					selected = position;
					notifyDataSetChanged();
					
					// The search, download and update rows reset the action bar to standard
					// navigation with a title. The library row leaves the action bar as it is.
					actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
					actionbar.setTitle(getResources().getString(R.string.appName));
				}
				break;
			case ITEM_DOWNLOAD:
				if(currentFragment != FRAGMENT_DOWNLOAD)
				{
					currentFragment = FRAGMENT_DOWNLOAD;
					if(findViewById(R.id.framelayout) != null)
					{
						Fragment frag = new DownloadsFragment();
						
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						trans.replace(R.id.framelayout, frag);
						trans.commit();
		
						drawerLayout.closeDrawer(drawerList);
					}
					selected = position;
					notifyDataSetChanged();
					
					actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
					actionbar.setTitle(getResources().getString(R.string.title_downloads));
				}
				break;
			case ITEM_UPDATE:
				if(currentFragment != FRAGMENT_UPDATE)
				{
					currentFragment = FRAGMENT_UPDATE;
					if(findViewById(R.id.framelayout) != null)
					{
						Fragment frag = new UpdateFragment();
						
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						trans.replace(R.id.framelayout, frag);
						trans.commit();
		
						drawerLayout.closeDrawer(drawerList);
					}
					selected = position;
					notifyDataSetChanged();
					
					actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
					actionbar.setTitle(getResources().getString(R.string.title_updates));
				}
				break;
			case ITEM_SETTINGS:
				// Sets "updated" before the settings screen opens, so onResume rebuilds the
				// fragment when the user returns.
				SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("updated", true);
				edit.commit();
				Intent settings = new Intent(MainActivity.this, MangaSettings.class);
				startActivity(settings);
				break;
			case ITEM_REPORTBUG:
				// Shows a dialog whose positive button opens an external page in a browser. The
				// negative button only cancels the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.beta_description)
				.setTitle(R.string.beta_title)
				.setIcon(R.drawable.ic_navi_bug);
				builder.setPositiveButton(R.string.signup, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beta-community.example/")));
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				
				break;
			case ITEM_PURCHASE:
				// Opens the app store listing through a market URI. This row is hidden when
				// isProInstalled is true.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorvatix.key.edrem")));
				break;
			}
		}
	}
	
	/**
	 * Registers the single back handler that onBackPressed consults. A later call replaces the
	 * earlier one, and passing null restores plain finishing.
	 */
	public void setOnBackPressedListener(OnBackPressedListener list)
	{
		onBackPress = list;
	}
}
