/*
 * Contract for a manga source: search streams results to a MangaSearchActivity, and getInfo
 * reports a MangaInfoResult through a MangaInterfaceCallback. download fetches a chapter's pages
 * through DownloadService, and kill stops a running search. The RETURN_ constants are the result
 * kinds passed to onSearchResult.
 */
package com.dorvatix.edrem.interfaces;

import com.dorvatix.edrem.Chapter;
import com.dorvatix.edrem.DownloadService;
import com.dorvatix.edrem.MangaSearchActivity;

import java.util.List;

public interface BaseMangaInterface {
	static public class MangaInfoResult{
		public String name;
		public List<Chapter> chapters;
		public boolean ongoing;

		public MangaInfoResult(){
			chapters = null;
			ongoing = false;
		}
	}
	
	public static final int RETURN_NORESULTS = 0;
	public static final int RETURN_ERROR = 1;
	public static final int RETURN_NEW = 2;
	public static final int RETURN_COVER = 3;
	
	public int getGenreId(int genre);
	
	public void getInfo(String code, String chapterFile, MangaInterfaceCallback callback);
	
	public void kill();
	
	public void search(MangaSearchActivity results);
	
	public boolean download(DownloadService service, DownloadService.DownloadItem dItem, DownloadService.DownloadRunnable run, int lastImage);
}
