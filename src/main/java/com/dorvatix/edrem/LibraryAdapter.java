/*
 * Supplies the library's rows from the mangas list, filtered by filterMode and inflated as cards
 * or text per viewType. getCount counts the entries that pass the filter, and getView maps a
 * filtered position to the matching entry by walking the full list in order. Each row caches its
 * child views in a Holder tag. A row's favorite button flips the entry's flag, swaps its icon and
 * saves the change through MangaDatabase. The Context is held weakly, and rows stop being built
 * once it is gone.
 */
package com.dorvatix.edrem;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatix.edrem.LibraryFragment.Manga;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends BaseAdapter {
	public static final int VIEW_CARDS = 0;
	public static final int VIEW_TEXT = 1;
	public static final int VIEW_FULL = 2;
	
	/**
	 * FILTER_UNREAD keeps non-category entries that are not read. FILTER_FAVORITE keeps category
	 * entries marked favorite.
	 */
	public static final int FILTER_NONE = 0;
	public static final int FILTER_UNREAD = 1;
	public static final int FILTER_FAVORITE = 2;
	
	/**
	 * Applied as the thumbnail's minimum height.
	 */
	public int rowHeight=0;
	public int filterMode=LibraryAdapter.FILTER_NONE;
	public int viewType = VIEW_CARDS;
	/**
	 * Rows come from this list; a null list gives a count of 0.
	 */
	public volatile List<Manga> mangas;
	/**
	 * Held weakly so the adapter does not keep its Context alive.
	 */
	private  WeakReference<Context> wfContext;
	
	LibraryAdapter(Context context)
	{
		wfContext = new WeakReference<Context>(context);
	}
	
	@Override
	public int getCount() {
		if (mangas == null)
			return 0; 
		
    	int num = 0;
    	// The loops count over a copy of the list. Null entries are skipped, and any other
    	// filterMode value counts 0.
    	List<Manga> tempManga = new ArrayList<Manga>(mangas);
    	
    	switch (filterMode)
    	{
    	case FILTER_NONE:
    		// With no filter, every element counts, nulls included.
    		num = mangas.size();
    	break;
    	
    	case FILTER_UNREAD:
    		for (Manga temp : tempManga)
        	{
    			if (temp == null)
        			continue;
        		if (!temp.category && !temp.read)
    				num++;
        	}
    	break;
    	case FILTER_FAVORITE:
    		for (Manga temp : tempManga)
        	{
    			if (temp == null)
        			continue;
        		if (temp.category && temp.favorite)
    				num++;
        	}
    	break;
    	}
    	
    	
        return num;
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
		
		if (wfContext.get() == null) //activity is dead
			return null;
		
		final Context context = wfContext.get();
		
		View layout = null;
		// The Holder lookups run once per new view; recycled views reuse the tag.
		if (convertView == null) {		
			
			switch (viewType)
			{
			case VIEW_CARDS:
				layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.library_cell, null);
			break;
			case VIEW_TEXT:
				layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.library_cell_text, null);
			break;
			}
			
			Holder holder = new Holder();
			holder.image = (ImageView) layout.findViewById(R.id.thumb);
			holder.text = (TextView) layout.findViewById(R.id.title);
			holder.textHolder = layout.findViewById(R.id.titleHolder);
			holder.progressText = (TextView) layout.findViewById(R.id.progress);
			holder.favorite = (ImageButton) layout.findViewById(R.id.favorite);
			holder.source = (ImageButton) layout.findViewById(R.id.source);
			layout.setTag(holder);
		} else {
			layout = convertView;
		}
		
		Holder holder = (Holder) layout.getTag();
		
		Manga manga = null;
		int num = 0;
		// Finds the pos-th entry passing the filter. For [A unread, B read, C unread] under
		// FILTER_UNREAD, pos 1 skips B and gives C.
		if (mangas != null && mangas.size() > 0)
		{
			switch (filterMode)
			{
			case FILTER_NONE:	
				manga = mangas.get(pos);
			break;
			case FILTER_UNREAD:	
				for (Manga temp : mangas)
				{
					if (temp.read || temp.category)
						continue;
					if (pos == num)
					{
						manga = temp;
						break;
					}
					num ++;
				}
			break;
			case FILTER_FAVORITE:	
				for (Manga temp : mangas)
				{
					if (!temp.category || !temp.favorite)
						continue;
					if (pos == num)
					{
						manga = temp;
						break;
					}
					num ++;
				}
			break;
			}
			// If no entry matches the position, the row shows the first entry.
			if (manga == null)
				manga = mangas.get(0);
			
			if (holder.image != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				holder.image.setAlpha(1f);
			
			layout.setBackgroundDrawable(null);
			// The selected state and redraw are applied only when they differ from the row's
			// current state.
			if (holder.textHolder.isSelected() != manga.selected)
			{
				holder.textHolder.setSelected(manga.selected);
				holder.textHolder.invalidate();
			}
			
			if (manga!=null && manga.selected && holder.image != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				holder.image.setAlpha(0.5f);
			
			holder.text.setText(manga.name);
			// Cleared first because a recycled row may carry another manga's icon and listener.
			holder.favorite.setImageDrawable(null);
			holder.favorite.setOnClickListener(null);
			if (manga.category)
			{
				if (manga.favorite)
					holder.favorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_fav1));
				else
					holder.favorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_fav0));
				// The listener reads the entry from the button's tag rather than the captured
				// variable, then saves the new flag through setFavorite, keyed by the entry's
				// name.
				holder.favorite.setTag(manga);
				holder.favorite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (wfContext.get() == null)
							return;
						final Context context = wfContext.get();
						Manga manga = (Manga) v.getTag();
						if (manga.favorite)
						{
							manga.favorite = false;
							((ImageButton)v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_fav0));
						}
						else
						{
							manga.favorite = true;
							((ImageButton)v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_fav1));
						}
						v.setTag(manga);
						MangaDatabase db = new MangaDatabase(context);
						db.setFavorite(manga.name, manga.favorite);
						db.close();
					}
				});
			}
			
			// An unrecognised source leaves the source icon empty.
			holder.source.setImageDrawable(null);
			switch (manga.source)
			{
			case MangaPlus.SOURCE_MANGAFOX:
				holder.source.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mini_mangafox));
			break;
			case MangaPlus.SOURCE_BATOTO:
				holder.source.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mini_batoto));
			break;
			case MangaPlus.SOURCE_MANGAPANDA:
				holder.source.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mini_mangapanda));
			break;
			}
			
			// Null when the inflated layout has no progress view. Progress 0.456 is shown as 46%,
			// a read entry as 100%, and a category as blank.
			if (holder.progressText != null)
			{
				if (!manga.category)
				{
					if (!manga.read)
						holder.progressText.setText(Math.round(manga.progress*100f)+"%");
					else
						holder.progressText.setText("100%");
				}
				else
				{
					holder.progressText.setText("");
				}
			}
			
			if (holder.image != null)
			{
				holder.image.setMinimumHeight(rowHeight);
				// The fade-in plays only the first time a loaded image is shown. An unloaded entry
				// resets shown, so the fade plays again once it loads.
				if (manga.loaded)
				{
					if (manga.image != null)
					{
						holder.image.setImageBitmap(manga.image);
						if (!manga.shown)
						{
							layout.clearAnimation();
							Animation anim = AnimationUtils.loadAnimation(context,
									R.anim.fade_in);
							holder.image.setAnimation(anim);
							manga.shown=true;
						}
					}
				}
				else
				{
					manga.shown=false;
					holder.image.setImageBitmap(null);
				}
				// A view keeps the first position it was drawn at as the image's id.
				if (holder.image.getId() == View.NO_ID)
					holder.image.setId(pos);
			}
		}
		return layout;
	}
	
	/**
	 * Child views of one row, looked up once and stored as the row's tag.
	 */
	private class Holder
	{
		ImageView image;
		TextView text;
		View textHolder;
		TextView progressText;
		ImageButton favorite;
		ImageButton source;
	}
}
