/*
 * App-wide constants: cover sizes, source ids, language codes, notification ids, build flags and a
 * genre list. Helpers map a source id to its interface object or display name, read the storage
 * folder and get the app's version code. The SOURCE_ values are the numbers saved under source0 to
 * source2 by SourceDialogActivity.
 */
package com.dorvatix.edrem.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dorvatix.edrem.interfaces.BaseMangaInterface;
import com.dorvatix.edrem.interfaces.BatotoInterface;
import com.dorvatix.edrem.interfaces.MangaFoxInterface;
import com.dorvatix.edrem.interfaces.MangaPandaInterface;

public class MangaPlus {
	
	public static final int COVER_WIDTH_LARGE = 120;
	public static final int COVER_HEIGHT_LARGE = 200;
	
	public static final int COVER_WIDTH_SMALL = 90;
	public static final int COVER_HEIGHT_SMALL = 150;
	
	/**
	 * Ids are powers of two, but only 1, 2 and 4 have an interface and a name below.
	 */
	public static final int SOURCE_MANGAFOX = 1;
	public static final int SOURCE_MANGAPANDA = 4;
	public static final int SOURCE_BATOTO = 2;
	public static final int SOURCE_MANGAHERE = 8;
	
	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_FRENCH = 2;
	public static final int LANGUAGE_SPANISH = 5;
	public static final int LANGAUGE_TURKISH = 6;
	public static final int LANGAUGE_ITALIAN = 1;
	public static final int LANGAUGE_PORTUGUESE = 4;
	public static final int LANGAUGE_INDONESIAN = 3;
	public static final int LANGAUGE_FILIPINO = 7;
	
	public static final int NOTIFICATION_DOWNLOAD = 0;
	public static final int NOTIFICATION_UPDATE = 1;
	
	public static final boolean DEVELOPER_MODE = false;
	public static final boolean BETA_MODE = false;
	public static final boolean STRICT_MODE = false;
	
	/**
	 * Gives the fallback id for each saved position; the first entry is the active source when
	 * nothing is saved.
	 */
	public static int[] defaultSources = {SOURCE_MANGAPANDA, SOURCE_BATOTO, SOURCE_MANGAFOX};

	public static String[] genres =
		{"Action", "Adult", "Adventure", "Comedy", "Demons", "Doujinshi", "Drama", "Ecchi",
		 "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei",
		 "Magic", "Martial Arts", "Mature", "Mecha", "Military", "Mystery", "One Shot",
		 "Psychological", "Romance", "School Life", "Sci-Fi", "Seinen", "Shoujo", "Shoujoai",
		 "Shounen", "Shouenai", "Shounen Ai", "Slice of Life", "Smut", "Sports", "Super Power",
		 "Supernatural", "Tragedy", "Vampire", "Webtoons", "Yaoi", "Yuri"};
	
	public static BaseMangaInterface getInterface(SharedPreferences pref) {
		// The active source is the id at position 0, which is SOURCE_MANGAPANDA (4) when nothing
		// is saved; pref must be the preferences holding the source order.
		return getInterface(pref.getInt("source0", defaultSources[0]));
	}
	
	public static String getStorageLocation(Context c) {
		SharedPreferences pref = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The default is the external storage root plus "/Manga/", ending in a slash; a saved
		// value is returned unchanged.
		return pref.getString("storage", Environment.getExternalStorageDirectory().getPath() + "/" + "Manga" + "/");
	}
	
	public static int getVersion(Context c) {
	    int v = 0;
	    try {
	        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
	        // Stays 0 if the package lookup fails.
	        v = pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Do nothing
	    }
	    return v;
	}
	
	/**
	 * Fixed at 3, the number of ids getInterface handles.
	 */
	public static int getInterfaceCount() { return 3; }

	public static BaseMangaInterface getInterface(int source) {
	  // Unknown ids, SOURCE_MANGAHERE included, return null, so callers must check.
	  BaseMangaInterface x = null;
      switch(source) {
      case SOURCE_MANGAFOX:
    	x = new MangaFoxInterface();
        break;
      case SOURCE_BATOTO:
        x = new BatotoInterface();
        break;
      case SOURCE_MANGAPANDA:
        x = new MangaPandaInterface();
        break;
      }
      return x;
	}
	
	public static String getInterfaceName(int source) {
	  // Unknown ids return "error".
	  String name = "error";
      switch(source) {
      case SOURCE_MANGAFOX:
    	name = "MangaFox";
        break;
      case SOURCE_BATOTO:
        name = "Batoto";
        break;
      case SOURCE_MANGAPANDA:
        name = "MangaPanda";
        break;
      }
      return name;
	}
}
