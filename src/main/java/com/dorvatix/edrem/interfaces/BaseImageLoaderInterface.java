/*
 * Contract for loading a chapter's page images by position, plus the MangaImage holder that
 * carries a decoded bitmap with a width and height. setup prepares the source and returns a page
 * count, loadImage fills a position that getImage then reads, and unloadImage frees it.
 */
package com.dorvatix.edrem.interfaces;

import android.graphics.Bitmap;

import java.io.IOException;

public interface BaseImageLoaderInterface {
	public class MangaImage {
		public Bitmap image;
		public boolean isPartial;
		public Bitmap[] images;
		public int height;
		public int width;
		
		public MangaImage(){
			image = null;
			images = null;
			isPartial = false;
			height = 0;
			width = 0;
		}
	}
	
	public MangaImage getImage(int position);
	
	public String getNextChapter();
	
	public void loadImage(int position, boolean lowResolution) throws IOException;
	
	public boolean nextChapterExists();
	
	public void destroy();
	
	public int setup(String file, int width, int height);
	
	public void unloadImage(int position);
}
