/*
 * Fetches manga data from the MangaPanda site by scraping its HTML with Jsoup, with each operation
 * running off the UI thread. getInfo starts an InfoThread that reads a series page and marks each
 * chapter's state from MangaDatabase, the files in storage and the download queue saved in
 * SharedPreferences, then hands the result to a callback. search runs SearchRunnable against the
 * MangaSearchActivity held in callback, which supplies the term or genre and receives each result;
 * kill interrupts that thread. download walks a chapter's pages one at a time and saves each image
 * through the DownloadService.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaPandaInterface implements BaseMangaInterface 
{
	//List matching the genre ids from mangafox to mangapanda genres
	//set as -1 if there aren't matches
	private static int[] genreMap = new int[]{1, 
											  -1,
						   					  2, 
							 				  3, 
											  4,
											  -1, 
			   								  5,
			   								  6,
			   								  7,
			   								  8,
			   								  9,
			   								  10,
			   								  11, 
			   								  12,
			   								  13,
			   								  14,
			   								  15,
			   								  16,
			   								  17,
			   								  18,
			   								  19,
			   								  20, 
			   								  21,
			   								  22,
			   								  23,
			   								  24,
			   								  25,
			   								  26,
			   								  -1,
			   								  27, 
			   								  28,
			   								  29,
			   								  31,
			   								  32,
			   								  33,
			   								  34,
			   								  35,
			   								  -1,
			   								  36,
			   								  37};
	
	/**
	 * Activity driving the current search: it supplies searchTerm, genreSearch and results and is
	 * sent each result. search sets it and kill clears it.
	 */
	private MangaSearchActivity callback;
	/**
	 * Thread of the latest search, kept so that kill can interrupt it.
	 */
	private Thread searchThread;
	
	public MangaPandaInterface()
	{
		
	}
	
	//This function starts an info thread to grab information for a manga series
	@Override
	public void getInfo(String name,String url, MangaInterfaceCallback call) 
	{
		GlobalFunctions.Message(getClass().getSimpleName(), "Starting info search");
		// The url argument becomes the thread's first manga name; the name parameter is not used.
		Thread thread = new InfoThread(url, call);
		thread.start();
	}
	
	private static class InfoThread extends Thread
	{
		BaseMangaInterface.MangaInfoResult manga = new MangaInfoResult();
		MangaInterfaceCallback callback;
		
		/**
		 * The value stored in manga.name only builds the summary page path in run; it is then
		 * overwritten with the page heading.
		 */
		public InfoThread(String name, MangaInterfaceCallback call)
		{
			manga.name = name;
			callback = call;
		}
		
		@Override
		public void run()
		{
			try 
			{
				String url = "http://www.mangapanda.com/" + GlobalFunctions.nameToImage(manga.name);
				GlobalFunctions.Message(getClass().getSimpleName(), "Manga Summary Page: " + url);
				Document doc = Jsoup.connect(url).timeout(10000).get();
				Element desc = doc.select("#readmangasum").first().select("p").first();
				// Status cell: the fourth row of the properties table, taking index 2 of
				// getAllElements, which lists the row itself first, then its descendants in
				// document order.
				Element ongoing = doc.select("#mangaproperties").select("tr").get(3).getAllElements().get(2);
				// A heading "X Manga" gives the name "X".
				manga.name = doc.select("#mangaproperties h1").first().text().replace(" Manga", "");
				manga.chapters = new ArrayList<Chapter>();
		
				// Only the exact text "Ongoing" sets the flag; any other text leaves the default.
				if(ongoing.text().compareTo("Ongoing") == 0)
					manga.ongoing = true;
				
				Elements table = doc.select("#listing").first().children().first().children();
				int count = 0;
				for(Element tr:table)
				{
					// Row 0 is skipped; each later row describes one chapter.
					if(count != 0)
					{
						Element td = tr.child(0).child(1);
						String[] part = td.text().split(" ");
						// The number is the last space-separated word of the link text, so "Title
						// 12" gives 12; a non-numeric word throws and ends the whole lookup in the
						// catch below.
						int num = Integer.parseInt(part[part.length - 1]);
						String chapterName = tr.child(0).ownText();
						// The row's own text loses its first two characters; text of two
						// characters or fewer becomes "Chapter n".
						if(chapterName.length() > 2)
							chapterName = chapterName.substring(2);
						else
							chapterName = "Chapter " + num;
						
						GlobalFunctions.Message(getClass().getSimpleName(), num + " : " + chapterName);
						manga.chapters.add(new Chapter(num, "Chapter " + num + " : " + chapterName, 0, "", 0));
					}
					count++;
				}
				
				//Check if chapters are downloaded, or being downloaded, or in the database
				MangaDatabase db = new MangaDatabase((Context)callback);
				// The callback is cast to Context here and for the storage path and preferences,
				// so it must be one; a failed cast lands in the catch.
				for(int i = 0; i < manga.chapters.size(); i++)
				{
					Chapter chap = manga.chapters.get(i);
					// The same file name, built from the number with addZero, is used for the
					// lookup, the storage file check and the removal.
					Cursor c = db.getFile(manga.name, "Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
					// State 2 means the chapter is in the database, 3 means it is marked finished, 0
					// means its zip file is gone, and 1 means it is queued.
					if(c.moveToFirst())
					{
						chap.state = 2;
						if(c.getInt(MangaDatabase.FILE_FINISHED) > 0)
						{
							chap.state = 3;
						}
						
						//Check if file exists, if it doesn't, remove it from library database
						File file = new File(MangaPlus.getStorageLocation((Context)callback) + GlobalFunctions.mangaNameSafe(manga.name) + 
								"/Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
						
						if(!file.exists())
						{
							chap.state = 0;
							// Dropping the stale row lets later lookups see the chapter as not
							// downloaded.
							db.removeChapter(manga.name, "Chapter " + GlobalFunctions.addZero(chap.number, 4) + ".zip");
						}
					}
					c.close();
				}
				db.close();
				
				//Check to see if the chapter is already in the download queue
				SharedPreferences saved = ((Context)callback).getSharedPreferences("downloads", Context.MODE_PRIVATE);			
				// Queue entries are numbered pairs name0/chapter0, name1/chapter1 and so on. The
				// scan stops at the first missing index, so entries must run unbroken from 0. A
				// missing or true "empty" flag skips the scan.
				if(saved.getBoolean("empty", true) == false)
				{
					boolean done = false;
					int c = 0;
					while(done == false)
					{
						if(saved.contains("name" + c))
						{
							String name = saved.getString("name" + c, "ERROR");
							int chapter = saved.getInt("chapter" + c, 0);
							GlobalFunctions.Message(getClass().getSimpleName(), "Test: " + name + " : " + chapter);
							if(name.compareTo(manga.name) == 0)
							{
								// A queued chapter marks the chapter of that number.
								for(Chapter chap : manga.chapters)
									if(chap.number == chapter)
										chap.state = 1;
							}
							c++;
						}
						else
							done = true;
					}
				}
				
				// The first paragraph of the summary is passed along with the result.
				callback.onResults(desc.text(), manga);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// Any failure, whether network, a missing element or a bad number, reports null
				// for both arguments.
				callback.onResults(null, null);
			}
		}
	}
	
	@Override
	public void kill() 
	{
		// interrupt only sets a flag; SearchRunnable checks it between steps and returns.
		if(searchThread != null)
			searchThread.interrupt();
		
		callback = null;	
		
	}

	//Starts the search thread
	@Override
	public void search(MangaSearchActivity ac) 
	{
		// callback must be set before the thread starts, because run reads it at once.
		callback = ac;
		searchThread = new Thread(new SearchRunnable());
		searchThread.start();
	}
	
	private class SearchRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			boolean done = false;
			GlobalFunctions.Message(getClass().getSimpleName(), "Trying to search mangapanda");
			int numCount = 0;
			// Up to three result pages are fetched, at offsets p=0, 30 and 60 from k*30. A page
			// that throws reports RETURN_ERROR and the next page is still tried; done is set only
			// when the genre has no match.
			for(int k = 0; !done && k < 3; k++)
			{
				try {
					if(Thread.currentThread().isInterrupted())
						return;
					
					Document doc; 
					if(callback.genreSearch >= 0)
					{
						// An unmapped genre fetches nothing and sends neither a result nor a
						// no-results callback.
						if(genreMap[callback.genreSearch] == -1)
						{
							done = true;
							break;
						}
						else
						{
							//Genre search takes a string of 0/1 flags, one per mapped genre
							callback.searchTerm = "";
							// Example: for genreSearch 2, index 0 adds "0", index 1 is skipped
							// because it maps to -1, index 2 adds "1" and index 3 adds "0", so the
							// term begins "010".
							for(int i = 0; i < MangaPlus.genres.length - 1; i++)
							{
								if(genreMap[i] != -1)
								{if(callback.genreSearch == i)
									callback.searchTerm += "1";
								else
									callback.searchTerm  += "0";
								}
							}
						
							String searchUrl  = "http://www.mangapanda.com/search/?genre=" + callback.searchTerm + "&p=" +(k * 30);
							doc = Jsoup.connect(searchUrl).timeout(10000).get();
						}
					}
					else
					{
						// A free-text term is URL-encoded as UTF-8.
						String searchUrl  = "http://www.mangapanda.com/search/?w=" + 
								URLEncoder.encode(callback.searchTerm, "UTF-8") + "&p=" +(k * 30);
					
						doc = Jsoup.connect(searchUrl).timeout(10000).get();
					}
					
					if(Thread.currentThread().isInterrupted())
						return;
					
					Elements divs = doc.select("div.result_info");
					int divLoop = 0;
					for(Element div:divs)
					{
						// divLoop counts results within this page and picks the cover at the same
						// position in .imgsearchresults, so the two lists must line up; numCount
						// keeps counting across pages.
						Element link = div.select(".manga_name").select("a").first();
						SearchResult manga = new SearchResult();
						manga.name  = link.text();
						GlobalFunctions.Message(getClass().getSimpleName(), "Search result: " + GlobalFunctions.nameToImage(manga.name));
						
						String[] parts = link.attr("href").split("/");
						manga.url = parts[parts.length - 1].replace(".html", "");
						manga.description = div.select(".manga_genre").first().text();
						
						if(Thread.currentThread().isInterrupted())
							return;
						
						//Gets the cover
						Element img =  doc.select(".imgsearchresults").get(divLoop);
						// Takes the first single-quoted text in the style attribute, so
						// "background:url('a.jpg')" gives a.jpg. With no match, group throws and
						// the page ends in the error branch.
						Pattern pattern = Pattern.compile("'(.+?)'");
						Matcher matcher = pattern.matcher(img.attr("style"));
						matcher.find();
						manga.coverUrl = matcher.group(1);
						//The search results only carry low resolution tile images.
						//The higher resolution version is reached by replacing the
						//sixth to last character of the url with 'l'
						manga.coverUrl = MangaPandaInterface.replaceCharAt(manga.coverUrl, manga.coverUrl.length() - 6, 'l');
						divLoop++;
						// Each result name is stored as a search suggestion, opening and closing a
						// database connection for every result.
						MangaDatabase md = new MangaDatabase(callback);
						md.addSearchSuggestion(manga.name);
						md.close();
						
						// The index counts results across all pages.
						manga.source = MangaPlus.SOURCE_MANGAPANDA;
						manga.index = numCount;
						numCount++;
						if(!Thread.currentThread().isInterrupted())
						{
							callback.onSearchResult(RETURN_NEW, manga);
						}
					}
					
					// Checked after every page, so the no-results message can be sent once per
					// page while the count stays 0.
					if(callback.results == 0 && !Thread.currentThread().isInterrupted())
						callback.onSearchResult(RETURN_NORESULTS, null);
					
				} 
				catch (Exception e) 
				{
					// callback can be null after kill, so the null check keeps a cleared callback
					// from being called.
					if(!Thread.currentThread().isInterrupted() && callback != null)
						callback.onSearchResult(RETURN_ERROR, null);
					e.printStackTrace();
				}
				
			}
		}
	}
	
	//Replaces a character in a string
	public static String replaceCharAt(String s, int pos, char c) 
	{
		// Example: ("abcdefgh.jpg", 6, 'l') gives "abcdeflh.jpg". pos must lie in 0 to length-1,
		// or substring throws StringIndexOutOfBoundsException.
		return s.substring(0, pos) + c + s.substring(pos + 1);
	}
	
	@Override
	public int getGenreId(int genre) 
	{
		// An id outside the table throws ArrayIndexOutOfBoundsException.
		return genreMap[genre];
	}

	//Downloads every page of a chapter, the page count is read from the page menu
	@Override
	public boolean download(DownloadService service, DownloadService.DownloadItem dItem,
			DownloadService.DownloadRunnable run, int startPosition) 
	{
		// Marks the item current and refreshes the UI before the first page loads.
		dItem.current = true;
		if(service.callback != null)
			service.callback.update();
		
		// Pages are numbered from 1, and the loop resumes after startPosition.
		int percent = 0;
		// The starting value only has to let the loop begin; the first page that loads replaces it
		// with the real count.
		int pages = 9001;
		for(int i = startPosition + 1; i <= pages; i++)
		{
			if(run.killThread)
				return false;
			
			percent = 0;
			// Each image file name is built from the page number through addZero.
			String path = GlobalFunctions.addZero(i, 4) + ".jpg";
			Document doc;
			
			//Loads the page and reads the number of pages of the chapter
			//If loading fails, the same page is tried again after a wait
			try {
				// Page URL is series/chapter/page, with the page counted from 1.
				String htmlPage = "http://www.mangapanda.com/" + GlobalFunctions.nameToImage(dItem.name) + "/" +
						dItem.chapter + "/" + i;
				Connection.Response response = Jsoup.connect(htmlPage).timeout(10000).execute();
				doc = response.parse();
				Element select = doc.select("#pageMenu").first();
				// The page count equals the number of entries in #pageMenu. It is reread on every
				// page and copied to maxFiles.
				pages = select.children().size();
				
				dItem.maxFiles = pages;
				// Float division keeps the fraction, so page 5 of 20 gives 25 rather than 0.
				percent = (int)((float)i / pages * 100.0f);
			}
			catch(Exception e)
			{
				GlobalFunctions.retryWait();
				// i-- followed by continue repeats the same page after the wait; only killThread
				// ends the retries.
				i--;
				continue;
			}
		
			String imgUrl = doc.select("#img").first().attr("src");
			GlobalFunctions.Message(getClass().getSimpleName(), imgUrl);
			try 
			{
				// A false return is handled like an exception: wait, then retry the same page.
				if(!service.downloadImage(imgUrl, path))
				{
					GlobalFunctions.Message(getClass().getSimpleName(), "Socket timeout Error 1:  " +  imgUrl);
					GlobalFunctions.retryWait();
					i--;
					continue;
				}
				
				dItem.file = i;
				GlobalFunctions.Message(getClass().getSimpleName(), "Downloaded:  " +  imgUrl + " : " + i);
			}
			catch (Exception e) 
			{		
				e.printStackTrace();
				GlobalFunctions.retryWait();
				i--;
				continue;
			}
			

			dItem.file = i;
			
			if(service.callback != null)
				service.callback.update();
			
			//Only update the progress while the download isn't cancelled
			if(!run.killThread)
				service.update(percent);
		}
			
		// true is returned only after the last page; false is returned only when killThread is
		// seen.
		return true;
	}

}
