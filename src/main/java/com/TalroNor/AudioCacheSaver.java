package com.TalroNor;

import static com.TalroNor.AudioCacheService.*;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, in its Parcelable form, to EXTRA_FILENAME in the
 * app's files folder and reports to AudioCacheService's AudioCacheSaverReceiver.
 */
public class AudioCacheSaver extends WorkerService {
	@Override
	Callable<Intent> start(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The map is parcelled here, on the main thread that changes it.
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		final byte[] data = parcel.marshall();
		parcel.recycle();
		return new Callable<Intent>() {
			@Override
			public Intent call() throws IOException {
				File file = new File(getFilesDir(), filename);
				File part = new File(file.getPath() + ".part");
				try {
					FileOutputStream out = new FileOutputStream(part);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					if (stopped)
						return new Intent(ACTION_SAVING_CANCELLED).putExtra(EXTRA_FILENAME, filename);
					if (!part.renameTo(file))
						throw new IOException("Unable to write " + file);
					return new Intent(ACTION_SAVING).putExtra(EXTRA_FILENAME, filename);
				} finally {
					part.delete();
				}
			}
		};
	}

	@Override
	Intent error(Intent intent, Exception e) {
		return new Intent(ACTION_SAVING_ERROR).putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
	}
}
