/*
 * Shows the download queue held by DownloadService as a list, with pause and resume in the options
 * menu and removal of single or multiple downloads. onResume starts and binds the service. The
 * connection stores the service, registers this fragment as its callback and copies the queue size
 * into results, which the adapter reports as its row count; onPause unregisters and unbinds.
 * update() posts a UI-thread refresh that recounts results, redraws the rows and rebuilds the
 * menu. A long press opens an action mode in which taps toggle the selected flag on the service's
 * own items, and ending the mode clears every flag.
 */
package com.dorvatix.edrem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvatix.edrem.util.MangaDatabase;

public class DownloadsFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	/**
	 * Created in onCreateView; rows read their data straight from service.downloadItem.
	 */
	private DownloadAdapter adapter;
	/**
	 * Set true on connect and false in onPause or onServiceDisconnected.
	 */
	private boolean bound;
    /**
     * Null until onServiceConnected runs; onPause does not clear it.
     */
    private DownloadService service = null;
    /**
     * Row count the adapter reports. It changes only on connect and in update(), so it can lag the
     * live queue size.
     */
    volatile int results;
    /**
     * The running contextual action mode, or null when no selection is in progress.
     */
    private ActionMode aMode=null;
    /**
     * While true, a tap toggles selection instead of offering the remove dialog.
     */
    private boolean selecting=false;
	
	@Override
	public void onCreate(Bundle savedState)
	{
		// Starts at zero so the list shows its empty view until the service connects.
		results = 0;
		super.onCreate(savedState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedState) {
	    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.download_fragment_layout, null);
	    ListView list = (ListView) layout.findViewById(R.id.listview);
	    adapter = new DownloadAdapter();
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(this);
	    list.setOnItemLongClickListener(this);
	    // The empty view is shown whenever getCount returns 0, for example before the service
	    // binds.
	    list.setEmptyView(layout.findViewById(R.id.empty));
	    return layout;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result; 
	     switch (item.getItemId()) {
			case R.id.menu_pause:
				// Before the service connects there is nothing to pause or resume.
				if (service == null)
					return true;
				if (!service.paused)
					service.pause();
				else
					service.resume();
				// Rows are redrawn so their alpha follows the new paused state.
				adapter.notifyDataSetChanged();
				// Rebuilding the menu makes onCreateOptionsMenu swap between the pause and resume
				// menu resources.
				getSherlockActivity().invalidateOptionsMenu();
				result = true;
			break;
	     	default:
	     		result = super.onOptionsItemSelected(item);
	     }
	     
	     return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			final long id) {
		 if (selecting)
    	 {
    		 DownloadService.DownloadItem manga = service.downloadItem.get(position);
    		 manga.selected = !manga.selected;
    		 // After the toggle, scans for any selected item. If the last one was just deselected,
    		 // the action mode ends.
    		 boolean stillSelecting = false;
    		 for (int i=0;i<service.downloadItem.size();i++)
    		 {
    			 if (service.downloadItem.get(i).selected)
    			 {
    				 stillSelecting=true;
    				 break;
    			 }
    		 }
    		 if (!stillSelecting)
    		 {
    			 aMode.finish();
				 // Both fields are reset here as well as in onDestroyActionMode.
				 aMode = null;
				 selecting = false;
    		 }
    		 
    		 adapter.notifyDataSetChanged();
    	 }
		 else
		 {
			 // Keeps the item object rather than the position so the dialog can find the item's
			 // current index when the user confirms.
			 final DownloadService.DownloadItem item = service.downloadItem.get(position);
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	 builder.setMessage("This chapter will not be downloaded")
	    	           .setTitle("Remove Download?")
	    	           .setIcon(R.drawable.ic_alert);
	    	 builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Removes the tapped item where it is now, if it is still queued.
					   int pos = service.downloadItem.indexOf(item);
					   if (pos >= 0)
						   service.removeDownload(pos);
					   dialog.dismiss();
				   }
	    	 });
	    	 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
				   }
	    	 });
	    	 AlertDialog dialog = builder.create();
	    	 dialog.show();
		 }
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The binding made in onResume is released even before the service has connected.
		bound=false;
		if (service != null)
			service.callback=null;
		// Unbinds through the application context, which is the same context the binding was made
		// with.
		getActivity().getApplicationContext().unbindService(connection);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Starting the service as well as binding it keeps it running after onPause unbinds.
		getActivity().getApplicationContext().startService(new Intent(getActivity().getApplicationContext(),DownloadService.class));
		getActivity().getApplicationContext().bindService(new Intent(getActivity().getApplicationContext(),
						DownloadService.class),connection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection connection = new ServiceConnection() 
	{
		 public void onServiceConnected(ComponentName className, IBinder service) {
		        // Bound to the download service: cast the IBinder and get the service instance
		        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
		        DownloadsFragment.this.service = binder.getService();
		        DownloadsFragment.this.service.recheck();
		        // From here the service holds a reference to this fragment until onPause clears
		        // it.
		        DownloadsFragment.this.service.callback = DownloadsFragment.this; // register
		        bound = true;
		        results = DownloadsFragment.this.service.downloadItem.size();
		        adapter.notifyDataSetChanged();
        }

        public void onServiceDisconnected(ComponentName arg0) {
                bound = false;
        }
    };
	
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   // Before the service connects, the pause menu is used.
	   if (service != null && service.paused)
		   inflater.inflate(R.menu.download_fragment_options_resume, menu);
	   else
		   inflater.inflate(R.menu.download_fragment_options, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
   
   public class DownloadAdapter extends BaseAdapter
	{
 
		@Override
		public int getCount() {
			// Returns the cached count, not the live queue size, so getView must guard positions
			// that are no longer valid.
			return results;
		}
 
		@Override
		public Object getItem(int position) {
			return null;
		}
 
		@Override
		public long getItemId(int position) {
			return 0;
		}
 
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LinearLayout layout;
			if (convertView == null) {
				layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.download_cell, null);
			} else {
				layout = (LinearLayout) convertView;
			}
			
			
			TextView text = (TextView) layout.findViewById(R.id.title);
			ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
			TextView description = (TextView) layout.findViewById(R.id.description);
			// Recycled rows keep the previous item's progress, text and background, so each is
			// reset first.
			progress.setProgress(0);
			progress.setIndeterminate(false);
			description.setText("");
			layout.setBackgroundResource(0);
			
			// An out-of-range or missing item leaves a blank row rather than failing.
			if (service == null || service.downloadItem==null || service.downloadItem.size()<=0 || pos >= service.downloadItem.size())
				return layout;

			final DownloadService.DownloadItem item = service.downloadItem.get(pos);
			
			// View.setAlpha exists only from Honeycomb on. A paused queue dims every row to half
			// opacity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				layout.setAlpha(1f);
				if (service.paused)
					layout.setAlpha(0.5f);
			}
			
			if (service.downloadItem.get(pos).selected)
				layout.setBackgroundColor(getResources().getColor(R.color.backgroundText));
			
			text.setText(item.name+" (Chapter "+item.chapter+")");
         	
         	// Only the item marked current shows progress. maxFiles 1 means the page list is still
         	// loading, and 0 means an error. Any other value shows pages, so file 3 with maxFiles
         	// 20 reads "3 / 20" with the bar at 3 of 20.
         	if (item.current)
         	{
	         	if (item.maxFiles==1)
	         	{
	         		description.setText("Downloading page list");
	         		progress.setIndeterminate(true);
	         	}
	         	else if (item.maxFiles == 0)
	         	{
	         		description.setText("Error downloading");
	         		progress.setMax(1);
	         		progress.setProgress(0);
	         		progress.setIndeterminate(false);
	         	}
	         	else
	         	{
	         		description.setText(item.file+" / "+item.maxFiles);
		         	progress.setMax(item.maxFiles);
		         	progress.setProgress(item.file);
		         	progress.setIndeterminate(false);
	         	}
         	}
			

			return layout;
		}
	}
   /**
    * Spawns a thread whose only job is to post the refresh onto the UI thread.
    */
   public void update() {
        Thread thread = new Thread(new ServiceCheck());
        thread.start();
        
   }
   
   private class ServiceCheck implements Runnable {
	   public void run() {
		   // The fragment may be detached; with no activity the refresh is dropped.
		   Activity act=getActivity();
		   if (act != null)
		   {
			   getActivity().runOnUiThread(new Runnable(){
			        public void run()
			        {
			        	// The service may not have connected yet, so results is left as it is.
			        	if (service != null)
			        		results = service.downloadItem.size();
			        	if (adapter != null)
			        		adapter.notifyDataSetChanged();
			        	SherlockFragmentActivity act = getSherlockActivity();
			        	if (act != null)
			        		act.invalidateOptionsMenu();
			        }
			    });
		   }
		   	
		   
	   }
	}
   
   /**
    * Callbacks for the multi-select action mode. Its menu offers delete and select-all, both
    * acting on the selected flags of the service's items.
    */
   private class ContextMenuSelect implements ActionMode.Callback {
		
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.menu_delete:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       	    builder.setMessage("This operation cannot be reversed")
		           .setTitle("Remove Selected Downloads?")
		           .setIcon(R.drawable.ic_alert);
		       	builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   MangaDatabase db = new MangaDatabase(getActivity());
		            	   selecting = false;
		            	   getSherlockActivity().invalidateOptionsMenu();
		            	   // Walks from the end so that removing index i does not shift indices
		            	   // not yet visited. With items 1 and 3 selected, 3 is removed first and
		            	   // item 1 stays at index 1.
		            	   for (int i = service.downloadItem.size()-1;i>=0;i--)
		            	   { 
		            		   if (service.downloadItem.get(i).selected)
		            		   {
		            			   service.removeDownload(i);
		            		   }
		            	   }
		            	   db.close();
		            	   aMode.finish();
		                   dialog.dismiss();
		               }
		       	});
		       	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Cancelling also ends the mode, which clears all selections through
		            	   // onDestroyActionMode.
		            	   aMode.finish();
		                   dialog.cancel();
		               }
		       	});
		       	AlertDialog dialog = builder.create();
		       	dialog.show();
	            return true;
	        case R.id.menu_selectAll:
	        	// Marks every queued item, then redraws the rows.
	        	for (int i=0;i<service.downloadItem.size();i++)
	 			{
	 				service.downloadItem.get(i).selected=true;
	 			}
	 			adapter.notifyDataSetChanged();
	 			getSherlockActivity().invalidateOptionsMenu();
		       	return true;
	        default:
	            return false;
	    }
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		 inflater.inflate(R.menu.update_fragment_contextual, menu);
		 selecting = true;
		 return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the flag on every item so the next action mode starts with nothing selected.
		selecting = false;
  	  	for (int i=0;i<service.downloadItem.size();i++)
  	  	{
  	  		service.downloadItem.get(i).selected=false;
  	  	}
  	  	aMode=null;
  	  	adapter.notifyDataSetChanged();
		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    // The menu is never changed after creation.
	    return false;
	}
	 
 }

	/**
	 * When a selection is already active, a long press acts as a tap. Otherwise it starts the
	 * action mode and selects the pressed item. Returning true consumes the press, so no separate
	 * click is delivered.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	   	 if (selecting)
	   	 {
	   		 onItemClick(parent,view,position,id);
	   	 }
	   	 else
	   	 {
	   		getSherlockActivity().invalidateOptionsMenu();
	   		 if (!selecting && aMode==null)
	       	 {
	       		  // Start the CAB using the ActionMode.Callback defined above
	       		 aMode = getSherlockActivity().startActionMode(new ContextMenuSelect());
	       		// Set before calling onItemClick so the call takes the toggle path instead of
	       		// opening the remove dialog.
	       		selecting = true;
	       		 onItemClick(parent,view,position,id);
	       	 }
	   	 }
		 return true;
	}
}
