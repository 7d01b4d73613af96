/*
 * Scrapes a manga website with Jsoup to run searches, load series details and download chapter
 * page images. search starts a background SearchRunnable that streams each hit to the stored
 * MangaSearchActivity, and kill interrupts it and drops that activity. getInfo starts an
 * InfoThread that parses the series page into a chapter list, sets each chapter's state from the
 * database, storage and the saved download queue, then reports through the callback. download
 * turns an item's chapter code into a chapter URL, reads the page count and fetches each page
 * image through the DownloadService, retrying failed pages and checking the runnable's kill flag.
 * The callback given to getInfo is cast to Context, so it must be one.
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
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaFoxInterface implements BaseMangaInterface {

    /**
     * Maps a genre list position to the id used by this source, with -1 marking a position it
     * cannot search; the table has 40 entries, so positions 0 to 39 are valid.
     */
    private static int[] genreMap = { 1, 2, 3, 4, -1,
            5, 6, 7, 8, 9,
            10, 11, 12, 13, 14,
            15, 16, 17, 18, 19,
            20, 21, 22, 23, 24,
            25, 26, 27, 28, 29,
            31, 32, 33, 34, 35,
            36, 37, 38, 39, 40 };

    private MangaSearchActivity callback;
    private Thread searchThread;

    /**
     * Builds the series slug used in every page URL by dropping punctuation, turning hyphens,
     * slashes, "@" and " & " into spaces, spaces into underscores, collapsing double underscores
     * and lowercasing; for example "Fairy Tail!" loses "!" to give "Fairy Tail", then
     * "Fairy_Tail", then "fairy_tail", and "A & B" becomes "a_b".
     */
    private static String urlName(String in) {
        return in.replace("-", " ").replace('%','#').replace("#","").replace("(","")
                .replace(")","").replace(": ", " ").replace("!","").replace("?","")
                .replace(";","").replace(".","").replace(",","").replace(" & "," ")
                .replace("/", " ").replace("'","").replace("[","").replace("]","")
                .replace("@"," ").replace("’","").replace(" ", "_").replace("__", "_")
                .replace("__", "_").toLowerCase();
    }

    @Override
    public void getInfo(String name, String url, MangaInterfaceCallback callback) {
        GlobalFunctions.Message(getClass().getSimpleName(), "Starting info search");
        Thread thread = new InfoThread(name, callback);
        thread.start();
    }

    @Override
    public void kill() {
        // The interrupt makes SearchRunnable stop at its next isInterrupted check, and the null
        // callback keeps its error path from reporting.
        if(searchThread != null)
            searchThread.interrupt();
        callback = null;
    }

    @Override
    public void search(MangaSearchActivity callback) {
        this.callback = callback;

        searchThread = new Thread(new SearchRunnable());
        searchThread.start();
    }

    /**
     * pos must lie in 0 to length-1 or substring throws; for example ("abc", 1, 'x') gives "axc".
     */
    public static String replaceCharAt(String s, int pos, char c) {
        return s.substring(0,pos) + c + s.substring(pos+1);
    }

    @Override
    public int getGenreId(int position) {
        // Returns -1 for genres this source cannot search, and any position outside 0 to 39
        // throws.
        return genreMap[position];
    }

    private static class InfoThread extends Thread {
        MangaInfoResult manga = new MangaInfoResult();
        MangaInterfaceCallback callback;
        public InfoThread(String name, MangaInterfaceCallback callback) {
            manga.name = name;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                String url = "http://www.mangafox.me/manga/" + urlName(manga.name) + "/";
                GlobalFunctions.Message(getClass().getSimpleName(), manga.name + " : " + url);
                Document doc = Jsoup.connect(url)
                        .timeout(10000)
                        .get();
                //Check name
                Element title = doc.select("#title h2 a").first();
                // The title without " Manga" replaces the requested name, and this value is what
                // the database lookups and the saved queue match against.
                manga.name = title.text().replace(" Manga","");
                manga.ongoing = true;
                manga.chapters = new ArrayList<>();
                //Manga is licensed
                Element warning = doc.select(".warning").first();
                // A licensed series returns early with an empty chapter list, ongoing false and
                // the notice text in place of a description.
                if (warning != null && warning.text().contains("licensed")) {
                    manga.ongoing = false;
                    callback.onResults("The series has been licensed and is not available", manga);
                    return;
                }
                //Completed or not
                if(doc.select("#series_info .data").first().child(1).text().compareTo("Completed") == 0)
                    manga.ongoing = false;
                //Description
                String desc = doc.select(".summary").first().text();
                //Chapters
                Elements chapters = doc.select("a.tips");
                int count = 0;
                // The chapter number is the last space-separated word of the link text, so "Series
                // 12.5" yields "12.5". The title comes from the parent's second child and stays
                // empty when there is none.
                for (Element chap : chapters) {
                    String[] num = chap.text().split(" ");
                    String name = "";
                    try {
                        Element eleName = chap.parent().child(1);
                        name = eleName.text();
                    }catch(IndexOutOfBoundsException e){
                    }
                    Chapter chapter = new Chapter(count, "Chapter " + num[num.length - 1] + " : " + name, 0, num[num.length - 1], 0);
                    // Inserting at index 0 reverses the page's order in the list.
                    manga.chapters.add(0, chapter);
                    count++;
                }
                // After the reversal, number becomes the 1-based list position; the zip file names
                // and the saved queue's chapter values both key on this number.
                for (int i = 0; i < manga.chapters.size(); i++) {
                    Chapter chap = manga.chapters.get(i);
                    chap.number = i + 1;
                }

                MangaDatabase db = new MangaDatabase((Context) callback);
                for(int i=0;i<manga.chapters.size();i++) {
                    Chapter chap = manga.chapters.get(i);
                    Cursor c = db.getFile(manga.name, "Chapter " + GlobalFunctions.addZero(chap.number, 4)+".zip");
                    // A database row means the chapter is downloaded (state 2), or state 3 when
                    // it is marked finished. If the zip is gone from storage, it is reset to 0 and
                    // the stale row is deleted.
                    if(c.moveToFirst()){
                        chap.state = 2;
                        if(c.getInt(MangaDatabase.FILE_FINISHED) > 0){
                            chap.state = 3;
                        }

                        if(!new File(MangaPlus.getStorageLocation((Context)callback) + GlobalFunctions.mangaNameSafe(manga.name)
                                + "/Chapter " + GlobalFunctions.addZero(chap.number, 4)+".zip").exists()) {
                            chap.state = 0;
                            db.removeChapter(manga.name,"Chapter " + GlobalFunctions.addZero(chap.number, 4)+".zip");
                        }
                    }
                    // Closed on every pass, whether or not a row matched.
                    c.close();
                }
                db.close();

                SharedPreferences saved = ((Context)callback).getSharedPreferences("downloads", Context.MODE_PRIVATE);
                // Queue entries are stored as name0/chapter0, name1/chapter1 and so on. The scan
                // stops at the first missing index, so entries after a gap are not seen.
                if(!saved.getBoolean("empty", true)){
                    int c = 0;
                    boolean done = false;
                    while(!done){
                        if(saved.contains("name"+c)){
                            String name = saved.getString("name"+c, "ERROR");
                            int chapter = saved.getInt("chapter"+c, 0);
                            GlobalFunctions.Message(getClass().getSimpleName(), "Test: " + name + " : " + chapter);
                            // The saved chapter is the 1-based number, hence index chapter-1; a
                            // queued chapter gets state 1 even if the database set it to 2 or 3.
                            if(name.compareTo(manga.name) == 0 && manga.chapters.size() > chapter-1){
                                manga.chapters.get(chapter-1).state = 1;
                            }
                        }else{
                            done = true;
                        }
                        c++;
                    }
                }

                GlobalFunctions.Message(getClass().getSimpleName(), "Completed info search");
                callback.onResults(desc, manga);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a page element that is missing and gives a
                // NullPointerException, reports null for both arguments.
                callback.onResults(null, null);
            }
        }
    };

    @Override
    public boolean download(DownloadService service, final DownloadService.DownloadItem dItem, DownloadService.DownloadRunnable run, int startPosition) {
        // The item is flagged current and the UI refreshed before any network work.
        dItem.current = true;
        if(service.callback != null)
            service.callback.update();

        GlobalFunctions.Message(getClass().getSimpleName(), "Debug: " + dItem.code);
        // An empty chapter code fails at once with no request.
        if("".equals(dItem.code)) {
            return false;
        }
        // The integer part of the code is passed to addZero with width 3.
        String padding = GlobalFunctions.addZero((int)Math.floor(Float.parseFloat(dItem.code)), 3);
        //Decimal chapters get their first fraction digit appended
        if(Float.parseFloat(dItem.code)-Math.floor(Float.parseFloat(dItem.code)) != 0){
            // The site's decimal point is a dot whatever the device's locale.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            String numb = format.format((Float.parseFloat(dItem.code)-Math.floor(Float.parseFloat(dItem.code))));
            // For code "12.5" the fraction 0.5 formats as "0.50", and substring(1, length-1) keeps
            // ".5"; a fraction of 0.25 gives ".2".
            padding += numb.substring(1, numb.length()-1);
            GlobalFunctions.Message(getClass().getSimpleName(), numb.substring(1, numb.length()-1));
        }
        String htmlPage = "http://www.mangafox.me/manga/" + urlName(dItem.name) + "/c" + padding + "/";
        GlobalFunctions.Message(getClass().getSimpleName(), "URL:" + htmlPage);

        try {
            Document doc;
            Connection.Response response = Jsoup.connect(htmlPage)
                    .timeout(10000)
                    .execute();
            doc = response.parse();
            String volume = "";
            String[] parts = response.url().toString().split("/");
            if(parts.length == 7)
                volume = "/"+parts[5];
            GlobalFunctions.Message(getClass().getSimpleName(), "Volumne: " + volume);
            //Get number of pages
            Element select = doc.select("select.m").first();
            // The page selector's option count minus one is used as the number of pages, and page
            // numbers run from 1 to that count.
            int pages = select.children().size()-1;
            GlobalFunctions.Message(getClass().getSimpleName(), "Pages: " + pages);
            dItem.maxFiles = pages;
            dItem.current = true;
            // startPosition is the count of pages already done, so a resume from 3 starts at page
            // 4.
            for(int i=startPosition+1;i<=pages;i++) {
                // Checked before each page; returning false leaves dItem.file at the last
                // completed page.
                if(run.killThread)
                    return false;

                String path = GlobalFunctions.addZero(i, 4)+".jpg";
                //Find location of return image
                htmlPage = "http://www.mangafox.me/manga/" + urlName(dItem.name) + volume + "/c" +
                        padding + "/"+i+".html";
                GlobalFunctions.Message(getClass().getSimpleName(), htmlPage);
                doc = Jsoup.connect(htmlPage)
                        .timeout(10000)
                        .execute().parse();
                // Each page's HTML is fetched only to read the image source inside #viewer.
                Element img = doc.select("#viewer img").first();
                String imgUrl = img.attr("src");

                try {
                    // A failed page is tried again until it succeeds or the kill flag is set,
                    // since only that flag ends the loop.
                    if(!service.downloadImage(imgUrl, path)) { //Retry if problem
                        GlobalFunctions.Message(getClass().getSimpleName(),
                                "Socket timeout Error 1:  " + imgUrl);
                        // Stepping i back repeats the same page on the next iteration, after a wait.
                        GlobalFunctions.retryWait();
                        i--;
                    }else{
                        dItem.file = i;
                        GlobalFunctions.Message(getClass().getSimpleName(),"Downloaded:  " + imgUrl + " : "+i);
                        if(!run.killThread) {
                            // Percent complete, for example page 5 of 20 gives 25.
                            service.update((int)((float)i/pages*100));
                        }
                    }
                }catch(SocketTimeoutException e) {
                    // A timeout from downloadImage is retried on the same page just as a false
                    // return is.
                    GlobalFunctions.Message(getClass().getSimpleName(), "Socket timeout");
                    e.printStackTrace();
                    GlobalFunctions.retryWait();
                    i--;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // Any failure, such as a missing page selector or image, refreshes the UI and returns
            // false.
            if(service != null)
                if(service.callback != null)
                    service.callback.update();
            return false;
        }
        return true;
    }

    private class SearchRunnable implements Runnable {
        @Override
        public void run() {
            GlobalFunctions.Message(getClass().getSimpleName(), "Trying to search mangafox");

            // page is zero-based while the URL sends page+1. numCount keeps counting across pages,
            // so result indexes stay unique over the whole search.
            int page = 0;
            int numCount = 0;

            // Fetches at most three result pages (page=1..3). The checks leave the interrupt flag
            // set, so a kill ends the search at the next one.
            while(page < 3 && !Thread.currentThread().isInterrupted()) {
                try {
                    Document doc;
                    // A genreSearch of 0 or more means a genre browse; otherwise searchTerm is
                    // searched as a name.
                    if (callback.genreSearch >= 0) {
                        if (genreMap[callback.genreSearch] == -1) {
                            // An unsupported genre ends the search with no callback at all.
                            return;
                        }
                        //Modify call for advanced search
                        callback.searchTerm = "";
                        // Only the chosen index adds a term, so genreSearch 2 gives "&genres[" +
                        // genres[2] + "]=1". The activity's searchTerm is overwritten with this on
                        // each page.
                        for (int i = 0; i < MangaPlus.genres.length - 1; i++) {
                            if (genreMap[i] != -1) {
                                if (callback.genreSearch == i)
                                    callback.searchTerm += "&genres[" + MangaPlus.genres[i] + "]=1";
                            }
                        }
                        //Load results page
                        String searchUrl = "http://www.mangafox.com/search.php?" +
                                "advopts=1&sort=views&order=za&page=" + (page + 1) + callback.searchTerm;
                        GlobalFunctions.Message(getClass().getSimpleName(), searchUrl);
                        doc = Jsoup.connect(searchUrl)
                                .timeout(10000)
                                .get();
                    } else {
                        // The term is URL-encoded, so "one piece" is sent as "one+piece".
                        String search = "http://www.mangafox.me/search.php?" +
                                "name_method=cw&advopts=1&name=" + URLEncoder.encode(callback.searchTerm, "UTF-8") + "&page=" + (page + 1);
                        doc = Jsoup.connect(search)
                                .timeout(10000)
                                .get();
                    }
                    //Load list of results
                    if (Thread.currentThread().isInterrupted()) return;
                    Elements list = doc.select("a.series_preview");
                    for (Element preview : list) {
                        SearchResult manga = new SearchResult();
                        manga.name = preview.text();
                        manga.url = "";
                        manga.description = "";
                        manga.coverUrl = "";
                        String id = preview.attr("rel");
                        // The preview's rel attribute is used as the id in the cover image path.
                        manga.coverUrl = "http://l.mfcdn.net/store/manga/" + id + "/cover.jpg";
                        GlobalFunctions.Message(getClass().getSimpleName(), manga.coverUrl);
                        // Each result name is saved as a search suggestion, with the database
                        // opened and closed for every result.
                        MangaDatabase md = new MangaDatabase(callback);
                        md.addSearchSuggestion(manga.name);
                        md.close();
                        manga.source = MangaPlus.SOURCE_MANGAFOX;
                        manga.index = numCount;
                        numCount++;
                        if (!Thread.currentThread().isInterrupted())
                            callback.onSearchResult(RETURN_NEW, manga);
                    }
                    // Checked after every fetched page, so a search with no hits can send this
                    // notice once for each page.
                    if (callback.results == 0) { //No results found
                        if (!Thread.currentThread().isInterrupted())
                            callback.onSearchResult(RETURN_NORESULTS, null);
                    }
                }catch(Exception e){
                    // An error on one page is reported, and the loop still goes on to the next
                    // page.
                    if(!Thread.currentThread().isInterrupted())
                        if(callback != null)
                            callback.onSearchResult(RETURN_ERROR, null);
                    e.printStackTrace();
                }
                page++;
            }
        }
    }
}
