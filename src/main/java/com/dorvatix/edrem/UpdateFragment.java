/*
 * Lists the manga tracked for automatic updates and lets the user act on them. A tap on an
 * updateable row queues its next chapter on the bound DownloadService. A long press opens a
 * contextual action mode for selecting rows and removing their tracking. onResume starts and binds
 * DownloadService and onPause releases it, so a tap only downloads between those calls. The
 * refresh item starts UpdateService with a Messenger wrapping the handler, and the reply closes
 * the progress dialog and reloads the rows. mangaUpdates is shared by the adapter, the click
 * handlers and the action mode, which all index it by list position.
 */
package com.dorvatix.edrem;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;

import java.util.ArrayList;
import java.util.List;

public class UpdateFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private List<MangaUpdate> mangaUpdates;
	private UpdateAdapter adapter;
	private AlertDialog dialog;
	
	/**
	 * Any message counts as the end of an update check, and its contents are not read. It closes
	 * the refresh dialog if one is showing and reloads the rows from the database.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			GlobalFunctions.Message(getClass().getSimpleName(), "Got handler message");
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			checkUpdates();
		}
	};
	
	/**
	 * Stays null until the first onServiceConnected and is not cleared on disconnect; bound
	 * follows the connection state.
	 */
	private DownloadService service = null;
	private boolean bound;
	
	@Override
	public void onCreate(Bundle state) {
		// The list must exist before checkUpdates, which clears it; the adapter is still null
		// here, so no notify happens.
		mangaUpdates = new ArrayList<MangaUpdate>();
		
		checkUpdates();
		
		super.onCreate(state);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.update_fragment_layout, null);
		
		ListView listview = (ListView) view.findViewById(R.id.listview);
		adapter = new UpdateAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		listview.setEmptyView(view.findViewById(R.id.empty));
		
		return view;
	}
	
	/**
	 * Rebuilds the rows from the auto-update cursor. New objects are created each time, so every
	 * selected flag is reset.
	 */
	private void checkUpdates() {
		mangaUpdates.clear();
		MangaDatabase mangaDatabase = new MangaDatabase(getActivity());
		Cursor cursor = mangaDatabase.getAutoUpdate();
		// An empty cursor fails moveToFirst and leaves the list empty, so the list view shows its
		// empty view.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MangaUpdate download = new MangaUpdate();
				download.name = cursor.getString(MangaDatabase.UPDATE_NAME);
				download.source = cursor.getInt(MangaDatabase.UPDATE_SOURCE);
				download.chapters = cursor.getInt(MangaDatabase.UPDATE_CHAPTERS);
				// The flag is stored as an int; any positive value marks a newer chapter as
				// available.
				download.updateable = cursor.getInt(MangaDatabase.UPDATE_UPDATEABLE) > 0;
				download.chapter_code = cursor.getString(MangaDatabase.UPDATE_UPDCODE);
				
				mangaUpdates.add(download);
				
				cursor.moveToNext();
			}
		}
		cursor.close();
		mangaDatabase.close();
		
		// Null until onCreateView runs, as on the first load from onCreate.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
		MangaUpdate download = mangaUpdates.get(pos);
		// In selection mode a tap toggles the row, and the mode closes once no row is left
		// selected.
		if (selecting) {
			download.selected = !download.selected;
			boolean stillSelecting = false;

			for (int i = 0; i < mangaUpdates.size(); i++) {
				if (mangaUpdates.get(i).selected) {
					stillSelecting = true;
					break;
				}
			}
			
			if (!stillSelecting) {
				aMode.finish();
				aMode = null;
				selecting = false;
			}
			
			adapter.notifyDataSetChanged();
			return;
		} else {
			// Rows that are not updateable ignore taps outside selection mode, as do all rows
			// before the download service has connected.
			if (download.updateable && service != null) {
				GlobalFunctions.Message(getClass().getName(), "Downloading: " + download.name + " Code: " + download.chapter_code);
				
				// With 12 stored chapters, chapter 13 is queued using the stored code, 13 is
				// written back as the count, and the reload shows the new state.
				service.addDownload(download.name, download.chapters + 1, download.chapter_code, download.source);

				MangaDatabase mangaDatabase = new MangaDatabase(getActivity());
				mangaDatabase.updateAutoUpdate(download.name, download.chapters + 1);
				mangaDatabase.close();

				checkUpdates();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * One auto-update row copied from the cursor; selected exists only in memory and is not
	 * written to the database.
	 */
	private class MangaUpdate {
		String name, chapter_code;
		int source, chapters;
		boolean updateable;
		
		boolean selected = false;
	}
	
	/**
	 * getItem and getItemId return placeholders; the fragment reads mangaUpdates by position
	 * instead.
	 */
	public class UpdateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mangaUpdates.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LinearLayout layout;
			if (convertView == null)
				layout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.update_fragment_cell, null);
			else
				layout = (LinearLayout)convertView;
		
			TextView title = (TextView) layout.findViewById(R.id.title), description = (TextView) layout.findViewById(R.id.description);
			ImageView downloadBut = (ImageView) layout.findViewById(R.id.image_download);
			
			// Cells are recycled, so the icon is made visible again before this row may hide it.
			downloadBut.setVisibility(View.VISIBLE);
			
			MangaUpdate download = mangaUpdates.get(pos);
			
			title.setText(download.name);
			// An updateable row shows the chapter a tap would fetch: with 12 stored it reads
			// "Chapters: 13". Otherwise it reads 12, and INVISIBLE keeps the icon's space.
			description.setText("Chapters: " + (download.chapters + 1));
			if (!download.updateable) {
				downloadBut.setVisibility(View.INVISIBLE);
				description.setText("Chapters: " + download.chapters);
			}
			
			// Clears a selection colour left on a recycled cell.
			layout.setBackgroundResource(0);
			
			if (download.selected)
				layout.setBackgroundColor(getResources().getColor(R.color.backgroundText));
			
			return layout;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The binding made in onResume is released even before the service has connected.
		// Binding and unbinding both use the application context, so the two calls match.
		bound = false;
		if (service != null)
			service.callback = null;
		getActivity().getApplicationContext().unbindService(connection);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Starting the service as well as binding it keeps it running after onPause unbinds.
		getActivity().getApplicationContext().startService(new Intent(getActivity().getApplicationContext(), DownloadService.class));
		getActivity().getApplicationContext().bindService(new Intent(getActivity().getApplicationContext(), DownloadService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater.inflate(R.menu.update_fragment_options, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh: {
				// Start the update service
				Intent intent = new Intent(getActivity().getApplicationContext(), UpdateService.class);
				// UpdateService replies through this Messenger when its walk ends. The dialog
				// cannot be cancelled, so only that reply closes it.
				intent.putExtra("EXTRA_MESSENGER", new Messenger(handler));
				getActivity().getApplicationContext().startService(intent);
				
				// show user
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Could take some time depending on your internet connection").setTitle("Checking for updates").setIcon(R.drawable.ic_list_download);
				dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * aMode is the open contextual mode; selecting is true while it is open, and taps then toggle
	 * rows.
	 */
	private ActionMode aMode = null;
	private boolean selecting = false;
	private class ContextMenuSelect implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete: {
					AlertDialog.Builder builder = new AlertDialog.Builder(UpdateFragment.this.getActivity());
					builder.setMessage("This operation cannot be reversed").setTitle("Stop Tracking Updates?").setIcon(R.drawable.ic_alert);
					builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							MangaDatabase database = new MangaDatabase(getActivity());
							selecting = false;
							getSherlockActivity().invalidateOptionsMenu();
							// The removals must run before aMode.finish, because
							// onDestroyActionMode clears every selected flag.
							for (int i = 0; i < mangaUpdates.size(); i++) {
								MangaUpdate download = mangaUpdates.get(i);
								if (download.selected)
									database.removeAutoUpdate(download.name);
							}
							database.close();
							
							// Finishing the mode runs onDestroyActionMode, which resets selection
							// state before checkUpdates reloads the rows.
							aMode.finish();
							dialog.dismiss();
							
							checkUpdates();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling only closes the mode, which deselects every row.
							aMode.finish();
							dialog.cancel();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
					
					return true;
				}
				// Marks every row, which keeps the mode open until rows are toggled off again.
				case R.id.menu_selectAll: {
					for (int i = 0; i < mangaUpdates.size(); i++) {
						mangaUpdates.get(i).selected = true;
					}
					adapter.notifyDataSetChanged();
					getSherlockActivity().invalidateOptionsMenu();
					return true;
				}
			}
			return false;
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
			// Clears every flag so rows do not stay highlighted after the mode closes, whether it
			// closed from a button or the system.
			selecting = false;
			for (int i = 0; i < mangaUpdates.size(); i++) {
				mangaUpdates.get(i).selected = false;
			}
			aMode = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the mode its menu was not changed.
			return false;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
			long id) {
		// While selecting, a long press acts like a tap and toggles the row.
		if (selecting) {
			onItemClick(adapter, view, pos, id);
			return true;
		}
		
		UpdateFragment.this.getSherlockActivity().invalidateOptionsMenu();
		if (!selecting && aMode == null) {
			// Opens the mode, then selects the pressed row through the same toggle path.
			aMode = getSherlockActivity().startActionMode(new ContextMenuSelect());
			selecting = true;
			onItemClick(adapter, view, pos, id);
			return true;
		}
		
		// Reached only when selecting is false but aMode is still set; the press is consumed
		// without any change.
		return true;
	}
	
	private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
        	// The cast relies on DownloadService returning its LocalBinder in the same process.
        	DownloadService.LocalBinder binder = (DownloadService.LocalBinder) serviceBinder;
            service = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };
}
