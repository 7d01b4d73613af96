/*
 * Fetches manga data from batoto.net pages with Jsoup on background threads. search starts a
 * SearchRunnable that walks up to three result pages, fetching a cover and description for results
 * without a cached cover image, and streams each result to the MangaSearchActivity; kill clears
 * that activity and interrupts the thread. getInfo stores the code in a static field that a new
 * InfoThread copies, and the thread then parses the comic page, numbers the chapters, merges
 * download state from the database, the stored files and the "downloads" preferences, and reports
 * through the callback. download fetches a chapter's pages one by one through DownloadService,
 * retrying a page after each failure.
 */
package com.dorvatix.edrem.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dorvatix.edrem.Chapter;
import com.dorvatix.edrem.DownloadService;
import com.dorvatix.edrem.MangaSearchActivity;
import com.dorvatix.edrem.SearchResult;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;
import com.dorvatix.edrem.util.MangaPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BatotoInterface implements BaseMangaInterface {
	/**
	 * Indexed by the app's genre number; each value is the id sent to the search as genres=;i<id>,
	 * and -1 marks a genre with no id here. For example, genre 2 maps to 2 and genre 5 maps to 9.
	 */
	private static int[] genreMap = new int[]{1, -1, 2, 3, -1, 9, 10, 12, 13, 15, 17, 20, 22,
			34, -1, 27, -1, 30, -1, 4, -1, 5, 6, 7, 8, 32, 35, 16, 33, -1, 19, 21, 23, 25, -1, 26,
			28, -1, -1, 29, 31};
	/**
	 * Volatile so the search thread sees the null written by kill.
	 */
	private volatile MangaSearchActivity callback;
	private Thread searchThread;
	
	/**
	 * Static, so every instance shares it; each InfoThread copies it when created and rewrites its
	 * copy to the bare id.
	 */
	private static String code;
	
	@Override
	public void getInfo(String name, String mangaCode, MangaInterfaceCallback callback) {
		GlobalFunctions.Message(getClass().getName(), "Starting info search");
		
		// Must be set before the InfoThread is built, because its code field copies this value at
		// construction.
		code = mangaCode;
		
		Thread t = new InfoThread(name, callback);
		
		t.start();
	}
	
	@Override
	public void kill(){
		this.callback = null;
		if (searchThread != null){
			searchThread.interrupt();
		}
	}
	
	@Override
	public void search(MangaSearchActivity callback) {
		this.callback = callback;
		
		searchThread = new Thread(new SearchRunnable());
		searchThread.start();
	}
	
	private static class InfoThread extends Thread{
		MangaInfoResult manga;
		MangaInterfaceCallback callback;
		/**
		 * Copied when the thread object is created, so later getInfo calls do not change this
		 * thread's value.
		 */
		String code = BatotoInterface.code;
		
		public InfoThread(String name, MangaInterfaceCallback back){
			manga = new MangaInfoResult();
			manga.name = name;
			this.callback = back;
		}
		
		@Override
		public void run(){
			try {
				// Keeps the text after the last dash and drops every r from it, so xyz-r42 becomes
				// 42, the id used in the comic URL.
				String[] parts = code.split("-");
				code = parts[parts.length - 1].replace("r", "");
				
				String url = "http://www.batoto.net/comic/_/comics/-r" + code;
				GlobalFunctions.Message(getClass().getName(), url);
				Document doc = Jsoup.connect(url).timeout(10000).get();
				
				// Status and description are the third element in the sixth and seventh rows of
				// the first info table; a page with fewer rows throws, and the thread ends in
				// onResults(null, null).
				Element status = doc.select(".ipb_table").first().select("tr").get(5).getAllElements().get(2);
				Element description = doc.select(".ipb_table").first().select("tr").get(6).getAllElements().get(2);
				
				manga.name = doc.select(".ipsType_pageTitle").first().text();
				
				if (status.text().compareTo("Ongoing") == 0){
					manga.ongoing = true;
				}
				
				GlobalFunctions.Message(getClass().getName(), description.text());
				
				manga.chapters = new ArrayList<Chapter>();
				int i = 0;
				
				// Each row with class lang_English is a chapter; its code is the second-to-last
				// path segment of the row's first link, so a/b/c123/d gives c123.
				Elements table = doc.select(".lang_English");
				
				for (Element tr: table){
					Element td = tr.child(0);
					String url2 = td.child(0).attr("href");
					
					String[] parts2 = url2.split("/");
					String code = parts2[parts2.length - 2];
				
					// Inserting at the front reverses the row order, so the last row on the page
					// becomes chapter 1 after the numbering below.
					manga.chapters.add(0, new Chapter(0, td.text(), 0, code, 0));
				}
				
				// Numbers the chapters 1 to size in list order; these numbers name the stored zip
				// files checked next.
				for (i = 0; i < manga.chapters.size(); i++){
					Chapter chap = manga.chapters.get(i);
					chap.number = i + 1;
				}
				
				MangaDatabase db = new MangaDatabase((Context) callback);
				
				for (i = 0; i < manga.chapters.size(); i++){
					Chapter chap = manga.chapters.get(i);
					
					Cursor c = db.getFile(manga.name, "Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
					// A database record gives state 2, or 3 when it is marked finished. If the zip
					// is gone, the state resets to 0 and the record is removed.
					if (c.moveToFirst()){
						chap.state = 2;
						
						if (c.getInt(MangaDatabase.FILE_FINISHED) > 0) chap.state = 3;
						
						File cbz = new File(MangaPlus.getStorageLocation((Context) callback) + GlobalFunctions.mangaNameSafe(manga.name) + "/Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
						if (!cbz.exists()){
							chap.state = 0;
							db.removeChapter(manga.name, "Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
						}
					}
					c.close();
				}
				
				db.close();
				
				// Pending downloads are stored as name0/chapter0, name1/chapter1 and so on, and
				// the walk stops at the first missing name index. Entries for this manga set the
				// 1-based chapter's state to 1, overriding the database states set above.
				SharedPreferences saved = ((Context) callback).getSharedPreferences("downloads", Context.MODE_PRIVATE);
				if (!saved.getBoolean("empty", true)){
					boolean done = false;
					int c = 0;
					
					while(!done){
						if (saved.contains("name" + c)){
							String name = saved.getString("name" + c, "ERROR");
							int chapter = saved.getInt("chapter" + c, 0);
							GlobalFunctions.Message(getClass().getName(), "Test: " + name + " : " + chapter);
							if (name.compareTo(manga.name) == 0){
								// Skips a stored chapter number beyond the list, such as chapter
								// 12 when there are 10 chapters.
								if (manga.chapters.size() > chapter - 1){
									manga.chapters.get(chapter - 1).state = 1;
								}
							}
							c++;
						} else {
							done = true;
						}
					}
				}				
				
				// On success the description text goes with the result; any exception above
				// reports two nulls instead.
				callback.onResults(description.text(), manga);
			} catch (Exception e){
				e.printStackTrace();
				callback.onResults(null, null);
			}
		}
	}
	
	private class SearchRunnable implements Runnable {

		@Override
		public void run() {
			GlobalFunctions.Message(getClass().getName(), "Trying to search batoto");
			
			// q selects result pages 1 to 3, and c keeps counting across pages so each result's
			// index is unique for the whole search.
			for (int c = 0, q = 0; q < 3; q++){
				// The checks leave the interrupt flag set, so a kill ends the search at the next one.
				if (Thread.currentThread().isInterrupted()){
					return;
				}
				try {
					Document doc;
					
					// A negative genreSearch means a search by name; otherwise the genre index is
					// mapped through genreMap.
					if (callback.genreSearch < 0){
						doc = Jsoup.connect("http://www.batoto.net/search_ajax?name=" + URLEncoder.encode(callback.searchTerm, "UTF-8") + "&p=" + (q + 1) + "&order_cond=views&order=desc").timeout(10000).get();
					} else {
						// A genre with no mapped id ends the search without any callback.
						if (genreMap[callback.genreSearch] == -1){
							return;
						}
						callback.searchTerm = "";
						String searchUrl = "http://www.batoto.net/search_ajax?genres=;i" + getGenreId(callback.genreSearch) + "&p=" + (q + 1) + "&order_cond=views&order=desc";
						GlobalFunctions.Message(getClass().getName(), searchUrl);
						doc = Jsoup.connect(searchUrl).timeout(10000).get();
					}
					
					// Each strong element is read as one result; the last path segment of its
					// first link's href becomes the result's url code.
					Elements td = doc.select("strong");
					
					for (Element div : td){
						Element a = div.select("a").first();
						
						SearchResult manga = new SearchResult();
						manga.name = a.text();
						
						GlobalFunctions.Message(getClass().getName(), "Search result: " + GlobalFunctions.nameToImage(manga.name));

						String[] parts = a.attr("href").split("/");
						manga.url = parts[parts.length - 1];
						
						manga.description = "";

						if (Thread.currentThread().isInterrupted()){
							return;
						}
						
						String path = GlobalFunctions.nameToImage(manga.name) + ".jpg";
						
						// Opening the cached cover file only tests whether it exists. Only when it
						// is missing is the comic page fetched for the cover URL and the
						// description from the fourth table row, so results with a cached cover
						// keep an empty description.
						try{
							FileInputStream fis = callback.openFileInput(path);
							fis.close();
						} catch(FileNotFoundException e){
							String[] parts2 = manga.url.split("-");
							String code = parts2[parts2.length - 1].replace("r", "");
														
							String url = "http://www.batoto.net/comic/_/comics/-r" + code;
							GlobalFunctions.Message(getClass().getName(), manga.name + ":" + url);
							
							Document doc2 = Jsoup.connect(url).timeout(10000).get();
								
							manga.coverUrl = doc2.select("img[style=max-width:280px; max-height:500px;]").first().attr("src");
							GlobalFunctions.Message(getClass().getSimpleName(), "cover: " + manga.coverUrl);
							Element description = doc2.select(".ipb_table").first().select("tr").get(3).getAllElements().get(2);
							manga.description = description.text();
						}
						
						// Every result is also saved as a search suggestion, opening and closing
						// the database once per result.
						MangaDatabase md = new MangaDatabase(callback);
						
						md.addSearchSuggestion(manga.name);
						md.close();
						
						manga.source = MangaPlus.SOURCE_BATOTO;
						manga.index = c;
						c++;
						
						// Results found after an interrupt are dropped rather than reported.
						if (!Thread.currentThread().isInterrupted()){
							callback.onSearchResult(RETURN_NEW, manga);
						}
					}
					// Reports no results after each page while the activity's results count is
					// still 0.
					if ((callback != null ) && (callback.results == 0)){
						if (!Thread.currentThread().isInterrupted()){
							callback.onSearchResult(RETURN_NORESULTS, null);
						}
					}
				} catch (Exception e){
					// A failed page reports an error, then the loop moves on to the next page.
					if (!Thread.currentThread().isInterrupted()){
						if (callback != null){
							callback.onSearchResult(RETURN_ERROR, null);
						}
					}
				}
			}
		}
		
	}

	@Override
	public int getGenreId(int genre) {
		return genreMap[genre];
	}
	
	@Override
	public boolean download(DownloadService service, DownloadService.DownloadItem dItem,
			DownloadService.DownloadRunnable run, int startPosition) {
		// 999 is only a ceiling until the first page loads and the real count from the page
		// selector replaces it.
		int maxPages = 999;
		
		// Starts after the last page already downloaded, so startPosition 0 begins at page 1;
		// pages are 1-based.
		for (int i = startPosition + 1; i <= maxPages; i++){
			// This is the only early exit, and it returns false; the loop running past the last
			// page returns true.
			if (run.killThread){
				return false;
			}
			
			try {
				String url = "http://www.batoto.net/read/_/"+ dItem.code + "//" + i + "?supress_webtoon=t";
				GlobalFunctions.Message(getClass().getSimpleName(), url);
				Connection.Response response = Jsoup.connect(url).timeout(10000).execute();
				
				Document doc = response.parse();
				
				Elements select = doc.select("#page_select");
				// Each child of the page selector is one page, so the child count is the chapter's
				// page total.
				maxPages = select.first().children().size();
				
				// Page files are named by the page number padded by addZero to width 4.
				String fName = GlobalFunctions.addZero(i, 4) + ".jpg";
				
				String comic_page = doc.select("#comic_page").first().attr("src");
								
				GlobalFunctions.Message(getClass().getSimpleName(), comic_page);
				
				dItem.maxFiles = maxPages;
				dItem.current = true;
				
				try{
					if (!service.downloadImage(comic_page, fName)){
						GlobalFunctions.Message(getClass().getSimpleName(), "Socket timeout Error 1:  " + comic_page);
						// Decrementing before continue retries the same page after a wait. Only
						// run.killThread ends the retries.
						GlobalFunctions.retryWait();
						i--;
						continue;
					}
					
					// Records the last page that was saved.
					dItem.file = i;
					GlobalFunctions.Message(getClass().getSimpleName(), "Downloaded:  " + comic_page + " : " + i);
				} catch (Exception e){
					GlobalFunctions.retryWait();
					i--;
					continue;
				}
				
				// A failure while reporting progress also decrements i, so that page is downloaded
				// again.
				try {
					dItem.file = i;
					if (service.callback != null){
						service.callback.update();
					}
					if (!run.killThread){
						// Percentage of pages done; page 3 of 12 gives 25.
						service.update((int) ((float) i /maxPages * 100.0f));
					}
				} catch (Exception e) {
					e.printStackTrace();
					i--;
				}
			} catch (Exception e){
				
				// Any failure fetching or parsing the reader page waits, then retries the same
				// page.
				e.printStackTrace();
				GlobalFunctions.retryWait();
				i--;
			}
		}
		return true;
	}
}
