package com.dorvatix.edrem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorvatix.edrem.R;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class StackRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {
	private List<Manga> mangas = new ArrayList<Manga>();
	private Context mContext;
	int maxFiles;
	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		this.mContext = context;
	}

	public class Manga {
		String name;
		String fileName;
	}
	
	@Override
	public void onCreate() {
		File rootFile = new File(MangaPlus.getStorageLocation(mContext));
		File[] files = rootFile.listFiles();

		// listFiles returns null when the storage location is missing or is not a directory. The
		// list then stays empty and getCount reports 0.
		if (files == null) {
			return;
		}
	
		for (int i = 0; i < files.length; i++) {
			// Only subdirectories become entries. Plain files in the root are skipped.
			if (files[i].isDirectory()) {
				Manga archive = new Manga ();
				archive.name = files[i].getName();
				archive.fileName = files[i].getAbsolutePath();

				mangas.add(archive);
			}
		}

        // Bubble sort the manga directories by name
        boolean swapped = true;
        // Passes repeat until one makes no swap. compareTo is case-sensitive, so "Zeta" sorts
        // before "alpha". With zero or one entry the inner loop never runs.
        while (swapped == true) {
			swapped = false;
			for (int i = 0; i < mangas.size() - 1; i++) {
				Manga m1 = mangas.get(i);
				Manga m2 = mangas.get(i + 1);
				if (m1.name.compareTo(m2.name) > 0) {
					mangas.set(i, m2);
					mangas.set(i + 1, m1);
					swapped = true;
				}
			}
		}

        // getCount returns this cached size, so it must be set after the list is filled.
        maxFiles = mangas.size();
	}

	@Override
	public void onDestroy() {
	   mangas.clear();
	}

	@Override
	public int getCount() {
		return maxFiles;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Manga manga = mangas.get(position);
		// We construct a remote views item based on our widget item xml file, and set the
        // cover image of the manga at the position.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        
        // decodeFile returns null for a missing or undecodable cover. The item then keeps the
        // layout's default image. The cover is subsampled to about 200 px wide, since a full
        // scan is too large to pass to the host.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(manga.fileName + "/cover.jpg", opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = opts.outWidth / 200;
        Bitmap coverBitmap = BitmapFactory.decodeFile(manga.fileName + "/cover.jpg", opts);
        if (coverBitmap != null) {
        	rv.setImageViewBitmap(R.id.widget_item, coverBitmap);
        }
        
        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view. MainActivity opens the library on DIRECTORY.
        Bundle extras = new Bundle();
        extras.putString("DIRECTORY", manga.fileName);
        extras.putString("EXTRA_NAME", manga.name);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
	   // Returning null makes the host show its default loading view.
	   return null;
	}

	@Override
	public int getViewTypeCount() {
	   return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
	   return true;
	}

	@Override
	public void onDataSetChanged() {
	}
}
