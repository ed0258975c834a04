/*
 * Keeps one CacheItem per URI. Getters answer for an unknown URI with a fresh empty item that is
 * never stored, while every setter goes through item() and adds the entry on first use. Status
 * changes reach the single listener only when the status really differs. The map parcels itself as
 * an item count followed by five fields per item, and CREATOR reads them back in that same order,
 * so the two sides must change together.
 */
package com.TalroNor;

import android.os.Parcel;
import android.os.Parcelable;

import com.TalroNor.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map from audio URI to its CacheItem. It is parcelled to AudioCacheSaver and comes
 * back from AudioCacheLoader; the listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * Stands for no cache; AudioCacheService replaces it with a map of its own.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Insertion order is kept, so a parcelled map is written and read back in the order its URIs
	 * were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private Listener listener;

	/**
	 * Unlike getItem, this stores the new empty item, so any setter on an unknown URI adds it;
	 * CREATOR also uses it to add each parcelled entry.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Changes made to the returned empty item are not kept, and containsItem stays false for
		// the URI.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's temporary folder, which Android sets to its cache folder, so no Context is needed.
	 */
	@Override
	public String getCacheFolder() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setListener(Listener l) {
		listener = l;
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean hasDownloadedFile(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public Status getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * A path in the cache folder named after the URI's last segment, numbered where a file or
	 * another item already has that path.
	 */
	@Override
	public String createFilePath(String uri) {
		String name = uri.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		File file = new File(getCacheFolder(), name);
		// With "a.mp3" taken this tries "1_a.mp3", then "2_a.mp3", always prefixing the unchanged
		// name, until neither a file on disk nor another item has the path.
		for (int i = 1; file.exists() || isFilePathUsed(file.getPath()); i++)
			file = new File(getCacheFolder(), i + "_" + name);
		return file.getPath();
	}

	private boolean isFilePathUsed(String filePath) {
		for (CacheItem item : items.values())
			if (item.filePath.equals(filePath))
				return true;
		return false;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setItemState(String uri, int progress, Status status) {
		setProgress(uri, progress);
		setItemStatus(uri, status);
	}

	@Override
	public void setItemStatus(String uri, Status status) {
		CacheItem item = item(uri);
		// Setting the same status again returns here, so the listener hears only real changes.
		if (item.status == status)
			return;
		item.status = status;
		if (listener != null)
			listener.onItemStatusChanged(uri, status);
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		item(uri).filePath = filePath;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			// Written by name and read back with Status.valueOf, so renaming or removing a
			// constant makes older saved data fail to load.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads exactly as many items as the count written first; a map built here has no
			// listener.
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.item(source.readString());
				item.filePath = source.readString();
				item.status = Status.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
