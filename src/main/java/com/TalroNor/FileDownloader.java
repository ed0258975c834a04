/*
 * Runs one download on WorkerService's background thread. It checks for a stop, refuses an
 * existing target unless overwrite is set, and sends the caller's Accept header. It rejects
 * non-2xx codes and refused content types, broadcasts that downloading has begun, then streams the
 * body into a ".part" file renamed over the target. Every result, including the error intent,
 * carries the source URI, target path and autoplay flag through reply.
 */
package com.TalroNor;

import static com.TalroNor.AudioCacheService.*;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH and reports to AudioCacheService's
 * FileDownloaderReceiver. The body is written beside the target first, so a failed or cancelled
 * download leaves no partial file.
 */
public class FileDownloader extends WorkerService {
	@Override
	Callable<Intent> start(final Intent intent) {
		return new Callable<Intent>() {
			@Override
			public Intent call() throws IOException {
				// A stop before the work begins ends as cancelled with no request made.
				if (stopped)
					return reply(ACTION_DOWNLOAD_CANCELLED, intent);
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
				if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
					throw new IOException(file + " already exists");
				HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				File part = new File(file.getPath() + ".part");
				try {
					connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
					int code = connection.getResponseCode();
					// Integer division keeps the hundreds digit: 200 and 206 give 2 and pass,
					// while 304 and 404 throw and become the error intent.
					if (code / 100 != 2)
						throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
					String type = connection.getContentType();
					List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
					// Only the media type is compared: "Text/HTML; charset=utf-8" becomes
					// "text/html" before the lookup, so refused types must be lowercase and carry
					// no parameters. A missing header or list skips the check.
					if (type != null && refused != null
					 && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
						throw new IOException("Refused content type " + type + ": " + fromUri);
					// Sent only after the response passed every check, so a refused or failed
					// request never broadcasts downloading.
					broadcast(reply(ACTION_DOWNLOADING, intent));
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1;) {
							// Checked once per read of up to 8192 bytes; returning skips the
							// rename, and the outer finally deletes the partial file.
							if (stopped)
								return reply(ACTION_DOWNLOAD_CANCELLED, intent);
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					if (!part.renameTo(file))
						throw new IOException("Unable to write " + file);
					return reply(ACTION_DOWNLOADED, intent);
				} finally {
					// Runs on every path; after a successful rename the part file no longer
					// exists, so this deletes nothing.
					part.delete();
					connection.disconnect();
				}
			}
		};
	}

	@Override
	Intent error(Intent intent, Exception e) {
		// Falls back to toString for an exception with no message, so the error extra always has
		// text.
		return reply(ACTION_DOWNLOAD_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE,
				e.getMessage() != null ? e.getMessage() : e.toString());
	}

	private static Intent reply(String action, Intent intent) {
		return new Intent(action)
				.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI))
				.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH))
				.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
	}
}
