/*
 * Reads a cache file from the app's files folder on the worker thread and rebuilds an
 * AudioCacheMap from its bytes through the map's CREATOR. The result intent goes back to
 * WorkerService to broadcast, and a failed read or parse reaches error instead.
 */
package com.TalroNor;

import static com.TalroNor.AudioCacheService.*;

import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to EXTRA_FILENAME and hands it to
 * AudioCacheService's AudioCacheLoaderReceiver in EXTRA_AUDIO_CACHE.
 */
public class AudioCacheLoader extends WorkerService {
	@Override
	Callable<Intent> start(Intent intent) {
		// The filename is read here, on the main thread, so the background work captures only this
		// final string.
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		return new Callable<Intent>() {
			@Override
			public Intent call() throws IOException {
				File file = new File(getFilesDir(), filename);
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				// A stop is checked only once the whole file is read, and it returns the cancelled
				// intent without parsing.
				if (stopped)
					return new Intent(ACTION_CANCELLED).putExtra(EXTRA_FILENAME, filename);
				Parcel parcel = Parcel.obtain();
				try {
					parcel.unmarshall(data, 0, data.length);
					// unmarshall leaves the position at the end of the data, so it is rewound to
					// let createFromParcel start at the item count.
					parcel.setDataPosition(0);
					return new Intent(ACTION_LOADING).putExtra(EXTRA_FILENAME, filename)
							.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
				} finally {
					parcel.recycle();
				}
			}
		};
	}

	@Override
	Intent error(Intent intent, Exception e) {
		return new Intent(ACTION_LOADING_ERROR).putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
	}
}
