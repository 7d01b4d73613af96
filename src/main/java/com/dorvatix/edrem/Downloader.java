/*
 * Streams one HTTP response body into a caller's file stream and reports the thread time taken and
 * the bytes written.
 */
package com.dorvatix.edrem;

import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import com.dorvatix.edrem.exceptions.NotFoundException;
import com.dorvatix.edrem.util.GlobalFunctions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Downloader {
	/**
	 * The caller's stream is closed here before returning or throwing, so nothing can be written
	 * to it afterwards. A fresh client with user agent Manga+ is made for each call.
	 */
	public static DownloadObject downloadImage(String url, FileOutputStream fs) throws IOException,
            NotFoundException {
		GlobalFunctions.Message("Downloader", "Downloading image: " + url);
		
		int bytesRead = 0;
		byte inputBuffer[] = new byte[1024];
		// currentThreadTimeMillis counts this thread's CPU time, so time spent blocked on the
		// network is largely left out of the result.
		long time = SystemClock.currentThreadTimeMillis();
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Manga+");
		int fileSize =0;
		// The client and both streams are closed on the error paths too.
		try {
			InputStream urlStream = fetch(httpClient, url);
			try {
				// Stops when read returns -1; fileSize sums only the bytes actually written.
				while ((bytesRead=urlStream.read(inputBuffer)) > 0) {
					fs.write(inputBuffer, 0, bytesRead);
					fileSize+=bytesRead;
				}
			} finally {
				urlStream.close();
			}
		} finally {
			fs.close();
			httpClient.close();
		}
		return new DownloadObject((SystemClock.currentThreadTimeMillis()-time), fileSize);
	}

	/**
	 * Only a 404 becomes NotFoundException; other statuses return their body, which the caller
	 * then saves as the image. getUngzippedContent unwraps a gzip-encoded body.
	 */
	private static InputStream fetch(AndroidHttpClient httpClient, String urlString)
			throws IOException, NotFoundException {
		final HttpGet getRequest = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(getRequest);
		final int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_NOT_FOUND)
			throw new NotFoundException();
		final HttpEntity getResponseEntity = response.getEntity();
		return AndroidHttpClient.getUngzippedContent(getResponseEntity);
	}
}
