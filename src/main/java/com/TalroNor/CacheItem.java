package com.TalroNor;

/**
 * One audio URI's entry in the cache: where its file is, how far its download is, and whether
 * the file has been downloaded.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filePath = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean downloaded;

	/**
	 * A new item with no file, status NONE, no progress and not downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
