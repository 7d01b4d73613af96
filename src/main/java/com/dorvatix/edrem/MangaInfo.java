/*
 * Shows one manga's cover, description and chapter list, and lets the user queue chapter downloads
 * or open chapters already on disk. startup builds the layout and cover, then either restores the
 * description and chapters from a saved bundle or asks the source's interface for them; the
 * interface answers through onResults, which fills the list with a ChapterAdapter. Each chapter's
 * state decides both its row colour and what a tap does, and onResume recomputes those states from
 * the file database and the saved download queue. Downloads go to DownloadService, which is bound
 * in onResume and unbound in onPause, and the shared bound flag gates every enqueue.
 */
package com.dorvatix.edrem;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorvatix.edrem.interfaces.BaseMangaInterface;
import com.dorvatix.edrem.interfaces.MangaInterfaceCallback;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo extends SherlockActivity implements MangaInterfaceCallback, AdapterView.OnItemClickListener, View.OnClickListener, ActionBar.OnNavigationListener {
	
	/**
	 * Created by onResults or by the restore path of startup, so it is null until one of them
	 * runs.
	 */
	ChapterAdapter adapter = null;
	/**
	 * manga_info holds the decoded description; once it is non-null, the menu enables "download
	 * all" and onSaveInstanceState produces a restorable bundle.
	 */
	String manga_name, manga_url, image_name, manga_info=null;
	/**
	 * Taken from the "source" extra if present, otherwise from the first saved source preference.
	 */
	int manga_source = 0;
	int whiteTextColor;
	List<Chapter> chapters=null;
	/**
	 * When true, the list shows one extra row after the chapters that toggles update
	 * notifications; onResults forces it false for an empty list.
	 */
	boolean ongoing = false;
	
	/**
	 * Holds the last queue toast so the next tap can cancel it instead of stacking messages.
	 */
	Toast toast;

    @Override
    public void onClick(View v) {
    	// Only the retry button of the timeout layout registers this listener; rerunning startup
    	// with no state rebuilds the screen and fetches the info again.
    	startup(null);
    }
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        startup(savedState);
    }
    
    /**
     * Both are set by connection; bound is also cleared in onPause, because unbinding brings no
     * disconnect callback.
     */
    DownloadService service;
    boolean bound;
    
    private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) iservice;
            service = binder.getService();
            // recheck is called as soon as the binder arrives, just as it is after each enqueue.
            service.recheck();
            bound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound=false;
		}
    };
    
    @Override
    public void onStart() {
    	super.onStart();
    	SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Tracking runs only when the key exists and is true, so an unset preference means no
		// tracking despite the true default.
		if(prefs.contains("trackAnalytics"))
		{
			if(prefs.getBoolean("trackAnalytics", true)==true)
			{
				EasyTracker.getInstance().activityStart(this);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Same test as onStart, so each activityStop is paired with an activityStart.
		if(prefs.contains("trackAnalytics"))
		{
			if(prefs.getBoolean("trackAnalytics", true)==true)
			{
				EasyTracker.getInstance().activityStop(this);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.manga_info, menu);
		// A menu built before the info arrives leaves downloadAll as the resource defines it;
		// onResults calls invalidateOptionsMenu after setting manga_info, so the rebuilt menu
		// enables it.
		if(manga_info!=null)
		{
			menu.findItem(R.id.downloadAll).setEnabled(true);
		}
		return true;
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every tap, the notify row included, records the manga. For Batoto the number after the
		// last "-r" of the URL is the code, e.g. "x-r123" gives 123.
		MangaDatabase db = new MangaDatabase(this);
		if(manga_source==MangaPlus.SOURCE_BATOTO)
		{
			String[] parts=manga_url.split("-r");
			int code = Integer.parseInt(parts[parts.length-1]);
			GlobalFunctions.Message(getClass().getSimpleName(), "Code: "+code);
			db.addManga(manga_name, true, manga_source, code);
		}else{
			db.addManga(manga_name, true, manga_source, 0);
		}
		db.close();
		// The extra row after the chapters toggles update notifications
		if(ongoing&&position==chapters.size())
		{
			MangaDatabase md = new MangaDatabase(this);
			// The row acts as a toggle: an existing auto-update entry is removed, otherwise one is
			// added, and the redraw makes getView switch the row text.
			if(md.isAutoUpdate(manga_name))
			{
				md.removeAutoUpdate(manga_name);
				adapter.notifyDataSetChanged();
			}else{
				Toast toast = Toast.makeText(this, "Added updates for "+manga_name, Toast.LENGTH_SHORT);
				toast.show();
				String code="";
				if(manga_source==MangaPlus.SOURCE_BATOTO)
				{
					// This code is a string taken after the last "-" with every "r" removed, e.g.
					// "x-r123" gives "123".
					String[] parts=manga_url.split("-");
					code=parts[parts.length-1].replace("r", "");
				}
				GlobalFunctions.Message(getClass().getName(), "Code: "+code);
				// The current chapter count is stored with the entry.
				md.addAutoUpdate(manga_name, manga_source, code, chapters.size());
				adapter.notifyDataSetChanged();
			}
			md.close();
		}else{
			Chapter chap = chapters.get(position);
			// States are 0 not downloaded, 1 queued, 2 file present, 3 file present and marked
			// finished in the database. Taps on state 1 do nothing.
			if(chap.state == 0)
			{
				// Same "Chapter NNNN.zip" naming that onResume uses for the database lookup.
				String path = MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/Chapter "+GlobalFunctions.addZero(chap.number, 4)+".zip";
				File file = new File(path);
				// An existing zip is never queued again, even if its state is still 0, and nothing
				// is queued before the service is bound.
				if(!file.exists() && bound)
				{
					// The state is set to 1 before queueing so the row turns to the downloading
					// colour at once.
					chap.state = 1;
					adapter.notifyDataSetChanged();
					if(toast!=null)
					{
						toast.cancel();
					}
					toast = Toast.makeText(this, "Adding chapter "+chap.number+" to download queue", Toast.LENGTH_SHORT);
					toast.show();
					// Puts a cover.jpg next to the chapter zips before the first download.
					coverArt();
					if(bound)
					{
						service.addDownload(manga_name, chap.number, chap.code, manga_source);
						service.recheck();
					}
				}
			}else if(chap.state>1)
			{
				String path = MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/";
				path+="Chapter "+GlobalFunctions.addZero(chap.number, 4)+".zip";
				// States 2 and 3 open the zip in MangaSliderActivity through the ZIPFILE extra.
				Intent intent = new Intent(MangaInfo.this, MangaSliderActivity.class);
	    		intent.putExtra("ZIPFILE", path);
	    		startActivity(intent);
			}
		}
    }
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false reports the navigation selection as unhandled.
		return false;
	}
	
	/**
	 * Reads the activity's chapters and ongoing fields directly, so calling notifyDataSetChanged
	 * after changing either field is enough to redraw the list.
	 */
	public class ChapterAdapter extends BaseAdapter {
		public ChapterAdapter()
		{
			
		}
		
		@Override
		public int getCount(){
			if(chapters==null)
			{
				return 0;
			}else{
				if(ongoing)
				{
					return chapters.size()+1;
				}else{
					return chapters.size();
				}
			}
		}
		
		@Override
		public Object getItem(int position) {
			// onItemClick works from the position alone, so neither getItem nor getItemId is used
			// there.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			TextView text = null;
			if(position<chapters.size())
			{
				text = (TextView) getLayoutInflater().inflate(R.layout.manga_info_cell, null);
			}
			if(ongoing && position==chapters.size())
			{
				text = (TextView) getLayoutInflater().inflate(R.layout.manga_info_notify, null);
				MangaDatabase md = new MangaDatabase(MangaInfo.this);
				if(md.isAutoUpdate(manga_name))
				{
					// The text offers the opposite of the current setting: notify_off while
					// updates are on.
					text.setText(R.string.notify_off);
				}else{
					text.setText(R.string.notify_on);
				}
				md.close();
			}else{
				Chapter chap = chapters.get(position);
				text.setText(chap.name);
				// Every chapter row starts with the download icon and the default colour; states 1
				// to 3 then override them, and state 0 keeps them.
				Drawable def = getResources().getDrawable(R.drawable.ic_list_download);
				text.setCompoundDrawablesWithIntrinsicBounds(def, null, null, null);
				text.setTextColor(whiteTextColor);
				switch(chap.state)
				{
				case 0:
					break;
				case 1:
					text.setTextColor(getResources().getColor(R.color.textDownloading));
					break;
				case 2:
					text.setTextColor(getResources().getColor(R.color.orange));
					text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_next), null, null, null);
					break;
				case 3:
					text.setTextColor(getResources().getColor(R.color.green));
					text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_accept), null, null, null);
					break;
				}
			}
			return text;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = false;
        switch(item.getItemId())
        {
        case android.R.id.home:
        	// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one on top.
        	Intent intent = new Intent(this, MainActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	ret=true;
        	break;
        case R.id.downloadAll:
        	downloadAll();
        	ret=true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
        }
        return ret;
	}
	
	/**
	 * Copies the privately cached cover image into the manga's storage folder as cover.jpg, only
	 * when that file is absent; any exception stops the copy without reaching the caller.
	 */
	private void coverArt(){
		try{
			File directory = new File(MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/");
			directory.mkdir();
			String path = MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/cover.jpg";
			GlobalFunctions.Message(getClass().getSimpleName(), "Cover art: "+image_name);
			File coverFile = new File(path);
			if(!coverFile.exists())
			{
				// The cached image is opened first, so a missing one leaves no empty cover behind.
				FileInputStream open = this.openFileInput(GlobalFunctions.nameToImage(image_name)+".jpg");
				FileOutputStream file = new FileOutputStream(new File(path));
				// Copies 1024 bytes at a time until read returns 0 or -1.
				byte[] buffer = new byte[1024];
				int len = 0;
				while ( (len = open.read(buffer)) > 0 ) {
					file.write(buffer, 0, len);
				}
				open.close();
				file.close();
			}
		}catch(Exception e)
		{
			
		}
	}
	
	/**
	 * The dialog count covers only state-0 chapters. Each is queued under its own number.
	 */
	private void downloadAll(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int count = 0;
		// Counted before the dialog, so a chapter queued meanwhile by a tap still appears in the
		// title count.
		for(int i=0; i<chapters.size(); i++)
		{
			if(chapters.get(i).state == 0)
			{
				count++;
			}
		}
		builder.setMessage("This could take some time to download").setTitle("Download "+count+" chapters?").setIcon(R.drawable.ic_alert);
		builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Enqueuing runs off the UI thread; each chapter is set to state 1 before it is
				// queued, and the list is redrawn after. Nothing is queued before the service is
				// bound; the button closes the dialog either way.
				if(!bound)
					return;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Only state-0 chapters are queued, so chapters already queued or on disk
						// are skipped.
						for(int i=0; i<chapters.size(); i++)
						{
							if(chapters.get(i).state == 0)
							{
								chapters.get(i).state = 1;
								service.addDownload(manga_name, chapters.get(i).number, chapters.get(i).code, manga_source);
							}
						}
						coverArt();
						// recheck runs once after the whole batch, not once per chapter.
						service.recheck();
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
    public void onPause(){
    	super.onPause();
    	// Unbinding on pause pairs with the bind in onResume, both through the application
    	// context, even before the service has connected.
    	bound=false;
    	getApplicationContext().unbindService(connection);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// startService keeps the service alive after unbinding.
		getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then sets
        // bound.
        getApplicationContext().bindService(new Intent(getApplicationContext(), DownloadService.class), connection, Context.BIND_AUTO_CREATE);
		
		// chapters stays null until onResults or a restored bundle fills it, so there are no
		// states to refresh yet.
		if(chapters==null){}
		else
		{
			MangaDatabase db = new MangaDatabase(this);
			for(int i=0; i<chapters.size(); i++)
			{
				Chapter chap = chapters.get(i);
				// Lookup uses the same "Chapter NNNN.zip" naming as the download path.
				Cursor c = db.getFile(manga_name, "Chapter "+GlobalFunctions.addZero(chap.number, 4)+".zip");
				// Any matching file row gives state 2, and a positive FILE_FINISHED value raises
				// it to 3, e.g. a row with a finished value of 1 gives 3.
				if(c.moveToFirst())
				{
					chap.state=2;
					if(c.getInt(MangaDatabase.FILE_FINISHED)>0)
					{
						chap.state = 3;
					}
				}
				c.close();
			}
			db.close();
			
			// Mark chapters still waiting in the saved download queue
			SharedPreferences saved = getSharedPreferences("downloads", MODE_PRIVATE);
			// Queue entries are keyed name0/chapter0, name1/chapter1, … and read until the first
			// missing index. Each marks the chapter of that number.
			if(saved.getBoolean("empty", true)==false)
			{
				boolean done=false;
				int count=0;
				while(done==false)
				{
					if(saved.contains("name"+count))
					{
						// The "ERROR" default only applies if the key vanishes between contains
						// and getString.
						String name = saved.getString("name"+count, "ERROR");
						int chapter = saved.getInt("chapter"+count, 0);
						GlobalFunctions.Message(getClass().getName(), "Test: "+name+" : "+chapter);
						for(Chapter chap : chapters)
						{
							// Entries for other manga match no chapter here, because the name must
							// equal manga_name.
							if(name.equals(manga_name)&&chap.number==chapter)
								chap.state = 1;
						}
						count++;
					}else{
						done=true;
					}
				}
			}
			
			// onResults sets chapters before its UI-thread runnable creates the adapter, so the
			// adapter can still be null here.
			if(adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
			
			db.close();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState){
		// The cast requires chapters to be an ArrayList, since the list is stored as a parcelable
		// ArrayList for startup to restore.
		savedState.putString("manga_name", manga_name);
		savedState.putString("manga_info", manga_info);
		savedState.putParcelableArrayList("chapters", (ArrayList<Chapter>) chapters);
	}
	
	@Override
	public void onResults(final String desc, final BaseMangaInterface.MangaInfoResult m){
		// A null result means the fetch failed, and the else branch then offers a retry.
		if(m!=null)
		{
			chapters=m.chapters;
			ongoing = m.ongoing;
			// With no chapters, the list would otherwise consist of the notify row alone.
			if(chapters.size()==0)
			{
				ongoing=false;
			}
			
			GlobalFunctions.Message(getClass().getName(), "Received info results");
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					TextView textv = (TextView) findViewById(R.id.description);
					final View prog = findViewById(R.id.progress);
					ActionBar actionBar = MangaInfo.this.getSherlock().getActionBar();
					actionBar.setTitle(m.name);
					manga_name=m.name;
					// The list is built only while the progress view is still found in the current
					// layout.
					if(prog!=null)
					{
						// Only "&quot;" and "<br />" are decoded; any other markup stays in the
						// text.
						manga_info=desc.replace("&quot;", "\"").replace("<br />", "\n");
						textv.setText(manga_info);
						invalidateOptionsMenu();
						Animation anim = AnimationUtils.loadAnimation(MangaInfo.this, R.anim.fade_in);
						textv.startAnimation(anim);
						ListView list = new ListView(MangaInfo.this);
						adapter = new ChapterAdapter();
						list.setAdapter(adapter);
						list.setOnItemClickListener(MangaInfo.this);
						list.setFastScrollEnabled(true);
						list.setCacheColorHint(getResources().getColor(R.color.ltGray));
						LinearLayout layout = (LinearLayout) findViewById(R.id.main);
						layout.removeAllViews();
						layout.setGravity(Gravity.LEFT);
						layout.addView(list);
						// Scroll to the last chapter that is not undownloaded
						int i;
						// Walks back to the last chapter not in state 0, but never tests index 0:
						// states [2,3,0,0] stop at i=1, and all zeros end at i=0, the top.
						for(i=chapters.size()-1; i>0; i--)
						{
							if(chapters.get(i).state==0)
							{
								
							}else{
								break;
							}
						}
						list.setSelection(i);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}else{
			GlobalFunctions.Message(getClass().getName(), "Unable to receive info results");
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// On failure, the spinner's contents are replaced by the timeout layout, whose
					// retry button calls onClick.
					LinearLayout v = (LinearLayout) findViewById(R.id.progress);
					if(v!=null)
					{
						v.removeAllViews();
						LinearLayout newLay = (LinearLayout) getLayoutInflater().inflate(R.layout.timeout, null);
						newLay.findViewById(R.id.retry).setOnClickListener(MangaInfo.this);
						v.addView(newLay);
					}
				}
			});
		}
	}
	
	private void startup(Bundle savedState){
		setContentView(R.layout.manga_info);
		
		AdView v = (AdView) findViewById(R.id.adView);
		// The ad view is removed from its parent when the pro app is installed; otherwise an ad is
		// requested.
		if(GlobalFunctions.isProInstalled(this))
		{
			RelativeLayout layout = (RelativeLayout) v.getParent();
			layout.removeView(v);
		}else{
			AdRequest request = new AdRequest();
	    	v.loadAd(request);
		}
		
		Bundle extras = getIntent().getExtras();
		manga_name = extras.getString("name");
		manga_url = extras.getString("manga");
		if(extras.containsKey("source"))
		{
			manga_source=extras.getInt("source");
		}else{
			SharedPreferences prefs = getSharedPreferences("sources", MODE_PRIVATE);
			manga_source = prefs.getInt("source0", MangaPlus.defaultSources[0]);
		}
	    // coverArt reads the cached image under this name.
	    image_name=manga_name;
	    
	    GlobalFunctions.Message(getClass().getSimpleName(),"Code:"+manga_url+" Source: "+manga_source);
		
		ActionBar actionBar = this.getSherlock().getActionBar();
		actionBar.setTitle(manga_name);
		actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    ImageView img = (ImageView) findViewById(R.id.cover);
	    try{
	    	// Colons are removed from the name for the private cache file name.
	    	String path = GlobalFunctions.nameToImage(manga_name.replace(":", ""))+".jpg";
	    	FileInputStream open = this.openFileInput(path);
	    	BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The first pass reads only the size; the stream is then reopened because that pass
			// consumed it.
			BitmapFactory.decodeStream(open, null, opts);
			open.close();
			open = this.openFileInput(path);
			opts.inJustDecodeBounds = false;
			int twidth = 120;
			// The sample size is the width divided by 120, truncated: a 500-pixel-wide image gives
			// 4 and a 200-pixel one gives 1, while BitmapFactory treats values below 1 as 1.
			opts.inSampleSize = (int) (opts.outWidth/(float) twidth);
			Bitmap image = BitmapFactory.decodeStream(open, null, opts);
	    	open.close();
	    	img.setImageBitmap(image);
	    	if(image==null)
	    	{
	    		// If the cached file decodes to null, the cover.jpg in the storage folder is tried
	    		// next, and then the nocover drawable.
	    		path = MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/cover.jpg";
	    		GlobalFunctions.Message(getClass().getSimpleName(), "Seeing if there is a cover art at "+path);
		    	BitmapFactory.decodeFile(path, opts);
		    	opts.inJustDecodeBounds=false;
		    	opts.inSampleSize = (int) (opts.outWidth/(float) twidth);
				image = BitmapFactory.decodeFile(path, opts);
		    	open.close();
		    	img.setImageBitmap(image);
		    	if(image==null)
		    	{
		    		img.setImageDrawable(getResources().getDrawable(R.drawable.nocover));
		    	}
	    	}
	    }catch(Exception e){
	    	try{
	    		// Reached when the private file can't be opened, for example when it doesn't
	    		// exist; the storage cover is then decoded at full size.
	    		String path = MangaPlus.getStorageLocation(this)+GlobalFunctions.mangaNameSafe(manga_name)+"/cover.jpg";
	    		GlobalFunctions.Message(getClass().getSimpleName(), "Seeing if there is a cover art at "+path);
		    	Bitmap image = BitmapFactory.decodeFile(path);
		    	img.setImageBitmap(image);
	    	}catch(Exception e1)
	    	{
	    		img.setImageDrawable(getResources().getDrawable(R.drawable.nocover));
	    	}
	    }
	    
	    // Resolved once here and used by getView as the default row colour.
	    whiteTextColor = getResources().getColor(android.R.color.primary_text_light);
	    
	    // A restored bundle skips the network fetch; otherwise getInfo reports back through
	    // onResults.
	    // A state saved while the info was still loading holds no description and fetches again.
	    if(savedState!=null && savedState.getString("manga_info")!=null)
	    {
	    	if(savedState.containsKey("manga_info"))
	    	{
	    		manga_name=savedState.getString("manga_name");
	    		manga_info=savedState.getString("manga_info");
	    		actionBar.setTitle(manga_name);
	    		TextView textv = (TextView) findViewById(R.id.description);
	    		textv.setText(manga_info);
	    		// Restored chapters keep their saved states until onResume refreshes them.
	    		chapters = savedState.getParcelableArrayList("chapters");
	    		ListView list = new ListView(this);
	    		adapter = new ChapterAdapter();
	    		list.setAdapter(adapter);
	    		list.setOnItemClickListener(this);
	    		list.setFastScrollEnabled(true);
	    		LinearLayout layout = (LinearLayout) findViewById(R.id.main);
	    		layout.removeAllViews();
	    		layout.setGravity(Gravity.LEFT);
	    		layout.addView(list);
	    	}
	    }else{
			// The interface is chosen by manga_source.
			BaseMangaInterface manga_interface = MangaPlus.getInterface(manga_source);
		    manga_interface.getInfo(manga_name, manga_url, this);
	    }
	}
}
