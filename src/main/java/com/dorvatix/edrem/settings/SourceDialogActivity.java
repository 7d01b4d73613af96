/*
 * Shows the three manga sources as a list the user reorders by dragging each row's handle, and
 * saves the order to the "sources" preferences as keys source0 to source2. onCreate builds the
 * inner adapter, which loads the saved order, then attaches a DragSortController as both float
 * view manager and touch listener. A drop calls the adapter's swap. swap updates its two parallel
 * arrays, commits all three keys and redraws the list. Position 0 is the key
 * MangaPlus.getInterface(SharedPreferences) reads to choose the active source.
 */
package com.dorvatix.edrem.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatix.edrem.R;
import com.dorvatix.edrem.util.MangaPlus;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class SourceDialogActivity extends Activity {
	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	DragSortListAdapter adapter;
	DragSortListView listView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    prefs = getSharedPreferences("settings", MODE_PRIVATE);
	    
	    // The title feature must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.setting_source_layout);
	    
	    listView = (DragSortListView)findViewById(R.id.listview);
	    adapter = new DragSortListAdapter(this);
	    listView.setAdapter(adapter);
	    listView.setDropListener(onDrop);	    
        DragSortController controller = new DragSortController(listView);
        // A drag starts only when the finger moves on the row's handle view, and rows cannot be
        // flung away to delete them.
        controller.setDragHandleId(R.id.imageView1);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        // The floating row is drawn without a backdrop.
        controller.setBackgroundColor(Color.TRANSPARENT);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
 
    }
    
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
              public void drop(int from, int to) {
        	// Dropping a row back on its own place writes nothing.
        	if (from != to) {
                   // The two positions are exchanged rather than the row being moved, so with
                   // order A, B, C dragging row 0 to row 2 gives C, B, A and not B, C, A.
                   adapter.swap(from, to);
        	}
              }
       };
    
    private class DragSortListAdapter extends BaseAdapter {
    	
    	Context context;
    	/**
    	 * data holds source ids and name holds the matching display names, both indexed by row
    	 * position, so they must always be swapped together; the constructor replaces the initial
    	 * names.
    	 */
    	int[] data = new int[3];
    	String[] name = {"MangaFox", "Batoto", "MangaPanda"};
    	
    	public DragSortListAdapter(Context context) {
    	  this.context = context;
    	  // Missing keys fall back to MangaPlus.defaultSources position by position, so with
    	  // nothing saved the rows read MangaPanda, Batoto, MangaFox.
    	  SharedPreferences pref = getSharedPreferences("sources", MODE_PRIVATE);
    	  data[0] = pref.getInt("source0", MangaPlus.defaultSources[0]);
    	  name[0] = MangaPlus.getInterfaceName(data[0]);
    	  data[1] = pref.getInt("source1", MangaPlus.defaultSources[1]);
    	  name[1] = MangaPlus.getInterfaceName(data[1]);
    	  data[2] = pref.getInt("source2", MangaPlus.defaultSources[2]);
    	  name[2] = MangaPlus.getInterfaceName(data[2]);
    	}

    	/**
    	 * Rows are drawn straight from the arrays by position, so items and ids are not looked up.
    	 */
    	public int getCount() { return data.length; }
    	public Object getItem(int position) { return null; }
    	public long getItemId(int position) { return 0; }
    	
    	private class ItemHolder {
    	  ImageView icon;
    	  TextView title;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    	  View row = convertView;
    	  ItemHolder holder = null;

    	  // A recycled row keeps its ItemHolder in its tag, so findViewById runs only when a row
    	  // is first inflated.
    	  if (row == null) {
    	    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    	    row = inflater.inflate(R.layout.source_item_layout, null);

    	    holder = new ItemHolder();
    	    holder.icon = (ImageView) row.findViewById(R.id.icon);
    	    holder.title = (TextView) row.findViewById(R.id.title);

    	    row.setTag(holder);
    	  }
    	  else {
    	    holder = (ItemHolder) row.getTag();
    	  }
    	  
    	  String title = name[position];
    	  // These == tests match because getInterfaceName returns string literals, which are the
    	  // same interned objects as the literals here.
    	  if(title == "Batoto")
    		  holder.icon.setImageResource(R.drawable.ic_source_batoto);
    	  if(title == "MangaPanda")
    		  holder.icon.setImageResource(R.drawable.ic_source_mangapanda);
    	  if(title == "MangaFox")
    		  holder.icon.setImageResource(R.drawable.ic_source_mangafox);
    	  holder.title.setText(title);
    	  row.setTag(holder);

    	  return row;
    	}

    	public void swap(int from, int to) {
    		int t = data[from];
    		data[from] = data[to];
    		data[to] = t;
    		
    		String d = name[from];
    		name[from] = name[to];
    		name[to] = d;

    		// All three keys are rewritten on each swap, so the stored order always mirrors the
    		// arrays; commit writes synchronously before the list redraws.
    		SharedPreferences pref = getSharedPreferences("sources", MODE_PRIVATE);
    		SharedPreferences.Editor edit = pref.edit();
    		for(int i = 0; i < data.length; i++) {
    			edit.putInt("source" + i, data[i]);
    		}
    		edit.commit();

    		notifyDataSetChanged();
    	}
    }


	
	
}
