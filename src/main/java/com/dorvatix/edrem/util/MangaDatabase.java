/*
 * SQLite helper for the "manga" database at schema version 14. It holds four tables: manga titles
 * keyed by their file-safe name, chapter files with reading progress, titles tracked for new
 * chapters, and search suggestions. The constructor opens a writable handle into db, which every
 * public method uses. Most add methods query first and insert only when nothing matches, so
 * repeated calls do not duplicate rows. Methods that return a Cursor leave closing it to the
 * caller. onUpgrade steps an older schema forward to the current one.
 */
package com.dorvatix.edrem.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvatix.edrem.R;

public class MangaDatabase extends SQLiteOpenHelper {	
	
	/**
	 * Column positions in the cursors from getManga, whose select lists _id at 0, then manga_name,
	 * manga_file_name, finished, online, source, code and favorite.
	 */
	public static final int MANGA_NAME = 1;
	public static final int MANGA_FILE = 2; // File safe name
	public static final int MANGA_FINISHED = 3;
	public static final int MANGA_ONLINE = 4;
	public static final int MANGA_SOURCE = 5;
	public static final int MANGA_CODE = 6;
	public static final int MANGA_FAVORITE = 7;
	
	/**
	 * Column positions in SELECT * cursors on the file table, following onCreate's order with _id
	 * at 0.
	 */
	public static final int FILE_FOLDER = 1;
	public static final int FILE_NAME = 2;
	public static final int FILE_PAGE = 3;
	public static final int FILE_FINISHED = 4;
	public static final int FILE_RTL = 5;
	
	/**
	 * Column positions in the cursor from getAutoUpdate, whose select lists _id at 0.
	 */
	public static final int UPDATE_NAME = 1;
	public static final int UPDATE_SOURCE = 2;
	public static final int UPDATE_CODE = 3;
	public static final int UPDATE_CHAPTERS = 4;
	public static final int UPDATE_UPDATEABLE = 5;
	public static final int UPDATE_UPDCODE = 6;
	
	private Context context;
	private SQLiteDatabase db;
	
    public MangaDatabase(Context context) {
        // Raising 14 makes Android call onUpgrade with the stored version; a fresh install runs
        // only onCreate.
        super(context, "manga", null, 14);
        this.context = context;
        // Opening here means onCreate or onUpgrade runs inside the constructor.
        getDatabase();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite stores BOOLEAN columns as integers, so finished, online and favorite hold 0 or 1.
        String query =
        		"CREATE TABLE manga ( " +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"manga_name TEXT, " +
        		"manga_file_name TEXT, " +
        		"finished BOOLEAN, " +
        		"online BOOLEAN, " +
        		"source INTEGER, " +
        		"code INTEGER, " +
        		"favorite BOOLEAN)";
        db.execSQL(query);
        
        query =
        		"CREATE TABLE file ( " +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"folder_name TEXT, " +
        		"file_name TEXT, " +
        		"page INTEGER, " +
        		"finished BOOLEAN, " +
        		"rtl BOOLEAN)";
        db.execSQL(query);
        
        // code is TEXT in this table but INTEGER in manga.
        query =
        		"CREATE TABLE manga_update ( " +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"manga_name TEXT, " +
        		"source INTEGER, " +
        		"code TEXT, " +
        		"chapters INTEGER, " +
        		"updateable BOOLEAN, " +
        		"update_code TEXT)";
        db.execSQL(query);
        
        query =
        		"CREATE TABLE search_suggestions ( " +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"suggest_text_1 STRING, " +
        		"suggest_intent_data STRING)";
        db.execSQL(query);
        
        // The handle passed to onCreate is used because this.db is still null while
        // getWritableDatabase is running.
        addBasicSearchSuggestions(db);
        
    }
    
    private void getDatabase() {
        if (db == null) {
            db = getWritableDatabase();
        } else if (!db.isOpen()) {
            db = getWritableDatabase();
        }
    }
    
    @Override
    public void close() {
    	if(db != null && db.isOpen()) {
        db.close();
        db = null;
    	}
    }
    
    private void addBasicSearchSuggestions(SQLiteDatabase db) {
    	// Each entry goes through the LIKE check in addSearchSuggestion, so an entry contained in
    	// one already stored is not added.
    	String[] suggs = context.getResources().getStringArray(R.array.suggestions);
    	for(int i = 0; i < suggs.length; i++) {
    		addSearchSuggestion(suggs[i], db);
    	}
    }
    
    public void sanityCheck() {
    	// Rows without a file safe name get the one made from their manga name.
    	String query = "SELECT manga_name FROM manga WHERE manga_file_name = ?";
    	// Matches only an empty-string file name; a NULL value does not compare equal to ''.
    	Cursor c = db.rawQuery(query, new String[] {""});
        if (c.moveToFirst()) {
        	while(!c.isAfterLast()) {
        		String mangaName = c.getString(0);
                ContentValues cv = new ContentValues();
                cv.put("manga_file_name", GlobalFunctions.mangaNameSafe(mangaName));
                // The update also requires an empty file name, so rows sharing a manga name are
                // all filled on the first pass and later passes change nothing.
                db.update("manga", cv, "manga_name=? AND manga_file_name=?", new String[] { mangaName, "" });
                c.moveToNext();
        	}
        }
        c.close();
    }
    
    public void addManga(String mangaName, boolean online, int source, int code) {
    	String query = "SELECT * FROM manga WHERE manga_file_name = ?";
    	// Existence is judged by the file-safe name, so titles that differ only in '/' or ':'
    	// share one row.
    	Cursor c = db.rawQuery(query, new String[] {GlobalFunctions.mangaNameSafe(mangaName)});
        if (!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("manga_name", mangaName);
            cv.put("manga_file_name", GlobalFunctions.mangaNameSafe(mangaName));
            cv.put("finished", false);
            cv.put("online", online);
            cv.put("source", source);
            cv.put("code", code);
            // The second argument is only used for an empty ContentValues, which cannot happen
            // here.
            db.insert("manga", "manga_id", cv);
        } else if(online || code != 0) {
            ContentValues cv = new ContentValues();
            cv.put("online", online);
            cv.put("source", source);
            cv.put("code", code);
            db.update("manga", cv, "manga_file_name=?", new String[] { GlobalFunctions.mangaNameSafe(mangaName) });
        }
        c.close();
    }
    
    public void addFile(String folder, String fileName) {
    	String query = "SELECT * FROM file WHERE folder_name = ? AND file_name = ?";
    	Cursor c = db.rawQuery(query, new String[] {folder, fileName});
		// A new chapter starts at page 0, unfinished, with rtl off.
		if (!c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			cv.put("folder_name", folder);
			cv.put("file_name", fileName);
			cv.put("page", 0);
			cv.put("finished", false);
			cv.put("rtl", false);
			db.insert("file", "file_id", cv);
		}
		c.close();
    }
    
    public void updateFile(String folder, String fileName, boolean finished) {
        ContentValues cv = new ContentValues();
        cv.put("finished", finished);
        db.update("file", cv, "folder_name = ? AND file_name = ?", new String[] { folder, fileName });
    }
    
    public void updateFile(int id, int page, boolean finished, boolean rtl) {
        ContentValues cv = new ContentValues();
        cv.put("page", page);
        cv.put("finished", finished);
        cv.put("rtl", rtl);
        // Matches by row id and sets page, finished and rtl; the overload above matches by folder
        // and file name and sets only finished.
        db.update("file", cv, "_id=?", new String[] { ""+id });
    }
    
    public void setFavorite(String mangaName, boolean fav) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", fav);
        db.update("manga", cv, "manga_file_name=?", new String[] { GlobalFunctions.mangaNameSafe(mangaName) });
    }
    
    public void removeManga(String folder) {
    	// The manga row is matched by safe name but file rows by the raw folder, so folder must be
    	// the same string given to addFile.
    	db.delete("manga", "manga_file_name = ?", new String[] { GlobalFunctions.mangaNameSafe(folder) });
    	db.delete("file", "folder_name = ?", new String[] { folder });
    }
    
    public void removeChapter(String mangaFolder, String fileName) {
    	db.delete("file", "folder_name = ? AND file_name = ?", new String[] { mangaFolder, fileName });
    }
    
    /**
     * Column order matches the MANGA_ constants.
     */
    public Cursor getManga(int id) {
    	String query = "SELECT " +
    		      	"`_id`, `manga_name`, `manga_file_name`, `finished`, `online`, `source`, `code`, `favorite` " +
    		      	"FROM manga WHERE _id = ?";
        Cursor c = db.rawQuery(query, new String[] { ""+id });
		return c;
    }
    
    public Cursor getManga(String mangaFolder) {
    	String query = "SELECT " +
    	      	"`_id`, `manga_name`, `manga_file_name`, `finished`, `online`, `source`, `code`, `favorite` " +
    	      	"FROM manga WHERE manga_file_name = ?";
        Cursor c = db.rawQuery(query, new String[] { GlobalFunctions.mangaNameSafe(mangaFolder) });
		return c;
    }
    
    /**
     * Columns are read with the FILE_ constants.
     */
    public Cursor getFileList(String mangaFolderName) {
    	String query = "SELECT * FROM file WHERE folder_name = ?";
        Cursor c = db.rawQuery(query, new String[] { mangaFolderName });
		return c;
    }
    
    public Cursor getFile(int fileId) {
    	String query = "SELECT * FROM file WHERE _id = ?";
        Cursor c = db.rawQuery(query, new String[] { ""+fileId });
		return c;
    }
    
    public Cursor getFile(String mangaFolderName, String fileName) {
    	String query = "SELECT * FROM file WHERE folder_name = ? AND file_name = ?";
        Cursor c = db.rawQuery(query, new String[] { mangaFolderName, fileName });
		return c;
    }
    
    public void addAutoUpdate(String name, int source, String code, int chapters) {
    	// Keyed by the exact manga_name without the safe-name mapping; an existing entry,
    	// including its chapter count, is left untouched.
    	String query = "SELECT * FROM manga_update WHERE manga_name = ?";
    	Cursor c = db.rawQuery(query, new String[] {name});
        if(!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("manga_name", name);
            cv.put("source", source);
            cv.put("code", code);
            cv.put("chapters", chapters);
            cv.put("updateable", false);
            cv.put("update_code", "");
            db.insert("manga_update", "_id", cv);
        }
        c.close();
    }
    
    /**
     * Marks new chapters as available and stores the code to fetch them.
     */
    public void updateAutoUpdate(String name, String updateCode) {
    	ContentValues cv = new ContentValues();
    	cv.put("update_code", updateCode);
    	cv.put("updateable", true);
    	db.update("manga_update", cv, "manga_name=?", new String[] { name });
    }
    
    /**
     * Records the new chapter count and clears the pending flag and code.
     */
    public void updateAutoUpdate(String name, int chapters) {
    	ContentValues cv = new ContentValues();
    	cv.put("chapters", chapters);
    	cv.put("update_code", "");
    	cv.put("updateable", false); 
    	db.update("manga_update", cv, "manga_name=?", new String[] { name });
    }
    
    public boolean isAutoUpdate(String name) {
    	String query = "SELECT * FROM manga_update WHERE manga_name = ?";
        Cursor c = db.rawQuery(query, new String[] { name });
        if(!c.moveToFirst()) {
        	c.close();
        	return false;
        }
        c.close();
        return true;
    }
    
    public Cursor getAutoUpdate() {
    	String query = "SELECT _id, manga_name, source, code, chapters, updateable, update_code FROM manga_update";
    	Cursor c = db.rawQuery(query, null);
    	return c;
    }
    
    public void removeAutoUpdate(String name) {
    	db.delete("manga_update", "manga_name = ?", new String[] { name });
    }
    
    public boolean addSearchSuggestion(String name) {
    	boolean add = true;
    	// The pattern wraps name in %, so this is a substring match, case-insensitive for ASCII in
    	// SQLite: with "One Piece" stored, "piece" is rejected. Any % or _ in name act as
    	// wildcards. Returns true only when a row was inserted.
    	String query = "SELECT * FROM search_suggestions WHERE suggest_text_1 LIKE ?";
    	Cursor c = db.rawQuery(query, new String[] {"%" + name + "%"});
        if(!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("suggest_text_1", name);
            cv.put("suggest_intent_data", name);
            db.insert("search_suggestions", "_id", cv);
            c.close();
        } else {
        	c.close();
        	add = false;
        }
    	return add;
    }
    
    /**
     * Same check and insert, but on the given handle, for use during onCreate.
     */
    public boolean addSearchSuggestion(String name, SQLiteDatabase db) {
    	boolean add = true;
    	String query = "SELECT * FROM search_suggestions WHERE suggest_text_1 LIKE ?";
    	Cursor c = db.rawQuery(query, new String[] {"%" + name + "%"});
        if(!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("suggest_text_1", name);
            cv.put("suggest_intent_data", name);
            db.insert("search_suggestions", "_id", cv);
            c.close();
        } else {
        	c.close();
        	add = false;
        }
    	return add;
    }
    
    public Cursor getSearchSuggestions(String term) {
    	String query = "SELECT * FROM search_suggestions WHERE suggest_text_1 LIKE ?";
    	// An empty term gives "%%", which matches every row.
    	Cursor c = db.rawQuery(query, new String[] {"%" + term + "%"});
    	return c;
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step tests <= without else, so an old database runs every later step in order: from
        // version 5, the steps for 5 through 13 all run.
        if(oldVersion <= 2)
        	db.execSQL("ALTER TABLE file ADD COLUMN rtl BOOLEAN DEFAULT 0");
        if(oldVersion <= 3)
        	db.execSQL("ALTER TABLE manga ADD COLUMN online BOOLEAN DEFAULT 1");
        if(oldVersion <= 4)
        	db.execSQL("ALTER TABLE manga ADD COLUMN source INTEGER DEFAULT 0");
        if(oldVersion <= 5)
        	db.execSQL("ALTER TABLE manga ADD COLUMN code INTEGER DEFAULT 0");
        
		// Created without updateable and update_code; the step for version 8 adds them.
		if(oldVersion <= 6) {
	        String query =
	        		"CREATE TABLE manga_update ( " +
	        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        		"manga_name TEXT, " +
	        		"source INTEGER, " +
	        		"code TEXT, " +
	        		"chapters INTEGER)";
	        db.execSQL(query);
		}

		if(oldVersion <= 7) {
	        String query =
	        		"CREATE TABLE search_suggestions ( " +
	        		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        		"suggest_text_1 STRING, " +
	        		"suggest_intent_data STRING)";
	        db.execSQL(query);
		}

		if(oldVersion <= 8) {
			// Added without a default, so existing rows get NULL here.
			db.execSQL("ALTER TABLE manga ADD COLUMN manga_file_name TEXT");
			db.execSQL("ALTER TABLE manga_update ADD COLUMN updateable BOOLEAN DEFAULT FALSE");
			db.execSQL("ALTER TABLE manga_update ADD COLUMN update_code TEXT");
		}

		if(oldVersion <= 9) {
	        String query =
	        		"DROP TABLE IF EXISTS bonus";
	        db.execSQL(query);
		}

		if(oldVersion <= 10)
			db.execSQL("ALTER TABLE manga ADD COLUMN favorite BOOLEAN DEFAULT FALSE");
		// Every manga code is reset to 0.
		if(oldVersion <= 11)
			db.execSQL("UPDATE manga SET `code` = 0");
		// Source ids shift up by one in both tables before the remap below. Upgrading from 12, a
		// stored 0 becomes 1 and then 4, while a stored 1 becomes 2 and stays.
		if(oldVersion <= 12)
			db.execSQL("UPDATE manga SET `source` = `source` + 1");
        if(oldVersion <= 12) {
        	db.execSQL("UPDATE manga_update SET `source` = `source` + 1");
        }

        // Remap stored source 1 to source 4
        if(oldVersion <= 13) {
        	db.execSQL("UPDATE manga SET `source` = 4 WHERE `source` = 1");
            db.execSQL("UPDATE manga_update SET `source` = 4 WHERE `source` = 1");
          }

	}
	
}
