/*
 * Holds one download's elapsed time and byte count.
 */
package com.dorvatix.edrem;

public class DownloadObject {
	public long time;
	public int fileSize;
	public DownloadObject(long time, int fileSize) {
		this.time = time;
		this.fileSize = fileSize;
	}
}
