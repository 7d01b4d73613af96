/*
 * Reads a chapter's pages from a zip file as bitmaps scaled to the screen width. setup must run
 * first: it opens the zip, collects and sorts the image entry names, and detects a next-chapter
 * zip in the same folder. loadImage then decodes one page into a slot that getImage returns and
 * unloadImage recycles, and destroy closes the zip.
 */
package com.dorvatix.edrem.interfaces;

import android.graphics.BitmapFactory;

import com.dorvatix.edrem.util.GlobalFunctions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImageLoaderStorage implements BaseImageLoaderInterface {
	private ZipFile zipFile;
	private MangaImage[] image;
	private String[] imgName;
	private int screenWidth;
	private boolean hasNextChapter;
	private String nextChapter;
	
	@Override
	public int setup(String file, int width, int height) {
		screenWidth = width;
		int nImg = -1;
		ZipEntry ze = null;
		try {
			int c = 0;
			
			File f = new File(file);
			
			zipFile = new ZipFile(f);
			
			hasNextChapter = false;
			
			try {
				// Takes the three characters before .zip as the chapter number. Chapter 007.zip
				// gives 7, and the loader looks for a Chapter zip named with addZero(8, 3) in the
				// same folder; a non-numeric part leaves hasNextChapter false.
				String sub = file.substring(file.length() - 7, file.length() - 4);
				int chapter = Integer.parseInt(sub);
				chapter++;
				f = new File(f.getParent() + "/Chapter " + GlobalFunctions.addZero(chapter, 3) + ".zip");
				if (f.exists()){
					hasNextChapter = true;
					nextChapter = f.getAbsolutePath();
				}
			} catch (NumberFormatException e){
				
			}
			
			// Sized to every entry so that non-image entries also fit while the loop runs.
			image =  new MangaImage[zipFile.size()];
			imgName = new String[zipFile.size()];
			
			// only image entries advance the index, other entries get overwritten
			for (Enumeration<? extends ZipEntry> list = zipFile.entries(); list.hasMoreElements(); ){
				ze = list.nextElement();
				imgName[c] = ze.getName();
				if (fileExt(imgName[c], "jpg")){
					c++;
				} else if (fileExt(imgName[c], "jpeg")){
					c++;
				} else if (fileExt(imgName[c], "png")){
					c++;
				}
			}
			// nImg is the index of the last image name, so a zip without images gives -1 and setup
			// returns 0.
			nImg = c - 1;
			c = 0;
			
			//sort images
			boolean done = false;
			
			// Bubble sort by String.compareTo, so page order is lexicographic: 10.jpg sorts before
			// 2.jpg unless the names are zero-padded.
			while(!done){
				done = true;
				for (int q = 0; q <= nImg - 1; q++){
					if (imgName[q].compareTo(imgName[q + 1]) > 0){
						String temp = imgName[q];
						imgName[q] = imgName[q + 1];
						imgName[q + 1] = temp;
						done = false;
					}
				}
			}
			
			for (; c <= nImg; c++){
				image[c] = null;
				GlobalFunctions.Message(getClass().getName(), "Name:" + imgName[c]);
			}
			
			// Returns the page count on success; any exception while opening or reading the zip
			// gives -1.
			return nImg + 1;
		} catch (Exception e){
			
		}
		
		return -1;
	}
	
	private boolean fileExt(String file, String ext){
		// Compares the text after the last dot case-sensitively, so a.JPG does not match jpg; a
		// name with no dot is compared whole.
		int pos = file.lastIndexOf(".") + 1;
		return (file.substring(pos, file.length()).compareTo(ext) == 0);
	}
	
	@Override
	public void loadImage(int position, boolean lowResolution) throws IOException{		
		ZipEntry zipEntry = zipFile.getEntry(imgName[position]);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		
		// The first pass reads only the dimensions and consumes the stream, so a second stream is
		// opened for the real decode.
		opts.inJustDecodeBounds = true;
		
		InputStream stream = zipFile.getInputStream(zipEntry);
		
		BitmapFactory.decodeStream(stream, null, opts);
		
		opts.inJustDecodeBounds = false;
		
		// Sample size is the whole number of screen widths in the image. A 2000 px image on a 720
		// px screen gives 2, while a 600 px image gives 0, which is raised to 1; low resolution
		// adds 4.
		opts.inSampleSize = (int) Math.floor(opts.outWidth / (float) screenWidth);
		
		stream.close();
		
		if (opts.inSampleSize < 1){
			opts.inSampleSize = 1;
		}
		
		if (lowResolution){
			opts.inSampleSize += 4;
		}
		
		stream = zipFile.getInputStream(zipEntry);
		
		MangaImage bit = new MangaImage();
		// Width and height are the full image size from the bounds pass, not the size of the
		// sampled bitmap.
		bit.height = opts.outHeight;
		bit.width = opts.outWidth;
		
		bit.image = BitmapFactory.decodeStream(stream, null, opts);
		
		stream.close();
		
		image[position] = bit;
	}

	@Override
	public void destroy() {
		if (zipFile != null){
			try {
				zipFile.close();
				zipFile = null;
			} catch (IOException e) {
				
			}
		}
	}
	
	public boolean nextChapterExists(){
		return hasNextChapter;
	}

	@Override
	public MangaImage getImage(int position) {
		// Positions past the end and unloaded slots both give null.
		if (position >= image.length) return null;
		return image[position];
	}

	@Override
	public void unloadImage(int position) {
		if (image[position] != null){
			if (image[position].image != null) {
				// Recycling frees the bitmap's pixel memory, and the slot is then cleared so
				// getImage reports the page as not loaded.
				image[position].image.recycle();
				image[position].image = null;
			}
			image[position] = null;
		}
	}

	@Override
	public String getNextChapter() {
		return nextChapter;
	}
}
