/*
 * Static helpers for the app. They turn manga titles into lower-case image names and file-safe
 * names, zero-pad numbers, match file extensions and pause before retries. isProInstalled checks
 * for a separate key package signed with the same certificate as this app. Message accepts a class
 * name and text but has an empty body.
 */
package com.dorvatix.edrem.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class GlobalFunctions {
	
	public static void Message(String className, String message) {
	}
	
	@SuppressLint("DefaultLocale")
	public static String nameToImage(String mangaName) {
		// Order matters: " - " and ": " become single hyphens before remaining spaces do, so
		// "Naruto: Part 2!" becomes "Naruto-Part 2", then "Naruto-Part-2", then "naruto-part-2";
		// '%' is mapped to '#' and then every '#' is dropped.
		String result = mangaName;
		result = result.replace(" - ", "-");
		result = result.replace('%', '#');
		result = result.replace("#", "");
		result = result.replace("(", "");
		result = result.replace(")", "");
		result = result.replace(": ", "-");
		result = result.replace("!", "");
		result = result.replace("?", "");
		result = result.replace(";", "");
		result = result.replace(".", "");
		result = result.replace(",", "");
		result = result.replace(" & ", " ");
		result = result.replace("/", "");
		result = result.replace("'", "");
		result = result.replace("[", "");
		result = result.replace("]", "");
		result = result.replace("\u2019", "");
		result = result.replace(" ", "-");

		return result.toLowerCase();
	}
	
	/**
	 * The result is the key MangaDatabase stores and matches in manga_file_name, so "A/B" and
	 * "A:B" both become "A-B".
	 */
	public static String mangaNameSafe(String mangaName) {
		String result = mangaName;
		result = result.replace("/", "-");
		result = result.replace(":", "-");
		return result;
	}
	
	/**
	 * Pads to at least three digits: 7 gives "007", 42 gives "042", and 1234 stays "1234"; pages
	 * is not read.
	 */
	public static String addZero(int img, int pages) {
		String tmp = String.valueOf(img);
		String ret = "";
		for (int i = tmp.length(); i < 3; i += 1) {
			ret += "0";
		}
		ret += tmp;
		return ret;
	}
	
	/**
	 * Waits a second before a failed page is tried again, so a page that keeps failing is not
	 * fetched in a tight loop.
	 */
	public static void retryWait() {
		try {
			// An interrupt ends the wait early and is not re-raised.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean fileExt(String url, String ext) {
		// With no dot lastIndexOf gives -1, so the whole url is compared; ext is compared as
		// given, so fileExt("a.JPG", "jpg") is true but fileExt("a.jpg", "JPG") is false.
		int dotPosition = url.lastIndexOf(".") + 1;
		return url.substring(dotPosition, url.length()).toLowerCase().compareTo(ext) == 0;
	}
	
	public static boolean isProInstalled(Context c) {
		String proPackage = "com.dorvatix.key.edrem";
		PackageManager pm = c.getPackageManager();
		// A match needs both the exact package name and a signature that matches this app's.
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);

		for (PackageInfo p : packages) {
		    if(p.packageName.equals(proPackage) &&
		    		pm.checkSignatures(c.getPackageName(), p.packageName) == PackageManager.SIGNATURE_MATCH) {
		    	Message(c.getClass().getSimpleName(), "Package: " + p.packageName);
		    	return true;
		    }
		}
		return false;
	}
	
}
