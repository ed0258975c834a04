package com.TalroNor;

import com.TalroNor.CacheItem.Status;

/**
 * The audio cache as its users see it: one item per audio URI, with its file path, status,
 * progress and downloaded flag. Setters on an unknown URI add the item; getters answer for an
 * unknown URI with empty values.
 */
public interface CacheStore {
	/**
	 * Told of every change of an item's status.
	 */
	interface Listener {
		void onItemStatusChanged(String uri, Status status);
	}

	CacheItem getItem(String uri);

	String getCacheFolder();

	void setListener(Listener l);

	boolean containsItem(String uri);

	boolean hasDownloadedFile(String uri);

	Status getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	String createFilePath(String uri);

	void setProgress(String uri, int progress);

	void setItemState(String uri, int progress, Status status);

	void setItemStatus(String uri, Status status);

	void setFilePath(String uri, String filePath);

	void setDownloaded(String uri, boolean downloaded);
}
