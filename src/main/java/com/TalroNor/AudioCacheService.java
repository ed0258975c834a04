/*
 * Keeps an in-memory audio cache keyed by URI and drives three helper services (a file downloader,
 * a cache saver and a cache loader) by starting them with intents and handling their broadcast
 * replies in three receivers registered in onCreate. Each item status change in the cache is
 * rebroadcast as STATUS_CHANGE and then passed to an optional listener. Saves and loads are
 * tracked by file name so replies for other files are dropped, and a load asked for during a save
 * waits in pendingLoadFileName until the saver replies. Bound clients use the CacheStore methods,
 * which delegate to the current cache or return empty defaults when it is null.
 */
package com.TalroNor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.TalroNor.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding every call to the cache field, which can be swapped by a
 * finished load and is null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * onStartCommand takes no action for this beyond the start itself, so its effect is that
	 * onCreate has registered the receivers.
	 */
	public static final String ACTION_START = "com.TalroNor.AudioCache.action.START";

	/**
	 * Handled in onStartCommand; DOWNLOAD reads EXTRA_FROM_URI, EXTRA_OVERWRITE and
	 * EXTRA_AUTOPLAY, while DELETE reads only EXTRA_FROM_URI.
	 */
	public static final String ACTION_DOWNLOAD = "com.TalroNor.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.TalroNor.AudioCache.action.DELETE";

	/**
	 * Outgoing broadcasts; STATUS_CHANGE is sent for every item status change through the listener
	 * set on the cache.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.TalroNor.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.TalroNor.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.TalroNor.AudioCache.broadcast.STATUS_CHANGE";

	// communication with file downloader
	public static final String ACTION_DOWNLOADING = "com.TalroNor.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.TalroNor.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOAD_CANCELLED = "com.TalroNor.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOAD_ERROR = "com.TalroNor.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.TalroNor.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.TalroNor.extra.UNACCEPTABLE_MIME_TYPES";
	// end of communication with file downloader

	public static final String BROADCAST_DELETED = "com.TalroNor.AudioCache.broadcast.DELETED";

	/**
	 * SET_ITEM needs EXTRA_STATUS to hold a Status constant name, because Status.valueOf throws on
	 * null or unknown names.
	 */
	public static final String ACTION_SET_ITEM = "com.TalroNor.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.TalroNor.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.TalroNor.AudioCache.action.LOAD_CACHE";

	/**
	 * Used by onStartCommand when the save or load intent has no EXTRA_FILENAME or an empty one.
	 */
	public static final String CACHE_FILENAME = "com.TalroNor_cache.dat";

	public static final String BROADCAST_LOADED = "com.TalroNor.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.TalroNor.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_ERROR = "com.TalroNor.AudioCache.broadcast.ERROR";

	/**
	 * The loader reply that the receiver treats as a successful load carrying the parcelled cache.
	 */
	public static final String ACTION_LOADING = "com.TalroNor.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.TalroNor.AudioCacheLoader.broadcast.CANCELLED";
	public static final String ACTION_LOADING_ERROR = "com.TalroNor.AudioCacheLoader.broadcast.ERROR";

	public static final String BROADCAST_CANCELLED = "com.TalroNor.AudioCache.broadcast.CANCELLED";

	/**
	 * The saver reply that the receiver treats as a successful save.
	 */
	public static final String ACTION_SAVING = "com.TalroNor.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_SAVING_CANCELLED = "com.TalroNor.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_SAVING_ERROR = "com.TalroNor.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Sent by downloadFile instead of starting a download when overwrite is false and the stored
	 * file still exists.
	 */
	public static final String ALREADY_IN_CACHE = "com.TalroNor.AudioCache.broadcast.ALREADY_IN_CACHE";

	public final static String EXTRA_FROM_URI = "com.TalroNor.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.TalroNor.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.TalroNor.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.TalroNor.extra.AUTOPLAY";
	public static final String EXTRA_FILENAME = "com.TalroNor.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.TalroNor.extra.STATUS";

	public static final String EXTRA_ERROR_MESSAGE = "com.TalroNor.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.TalroNor.extra.FILE";

	/**
	 * Carries an AudioCacheMap as a parcelable, to the saver on save and back from the loader on
	 * load.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.TalroNor.extra.AUDIO_CACHE";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Set through setListener; called after the status broadcast in both listeners attached to the
	 * cache.
	 */
	private Listener listener;

	/**
	 * Set only when a load succeeds; onDestroy saves to it, and while it stays empty that save
	 * returns at once.
	 */
	String loadedFileName = "";
	/**
	 * Holds a load requested while a save was running; cleared once that load is started.
	 */
	String pendingLoadFileName = "";

	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Shared by the saver and loader receivers when their helper reports a cancel.
	 */
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * The status goes out as the enum name, so receivers can turn it back with Status.valueOf.
	 */
	final void broadcastStatus(String uri, Status status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}

	/**
	 * Mirrors downloader progress into the cache; each branch drops replies whose URI is null,
	 * empty or not already in the cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_DOWNLOADING.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri))
					return;
				final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setItemStatus(fromUri, Status.DOWNLOADING);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_DOWNLOADING);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				bcastIntent.putExtra(EXTRA_TO_PATH, filePath);
				sendBroadcast(bcastIntent);

			}
			if (ACTION_DOWNLOADED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri))
					return;
				final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
				// The downloaded flag is set before the status so anything triggered by the
				// DOWNLOADED status change already sees the file as downloaded.
				cache.setDownloaded(fromUri, true);
				cache.setItemStatus(fromUri, Status.DOWNLOADED);
				// The autoplay flag is taken from the downloader's reply and passed on unchanged.
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_DOWNLOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				bcastIntent.putExtra(EXTRA_TO_PATH, filePath);
				bcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(bcastIntent);
			} else if (ACTION_DOWNLOAD_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri))
					return;
				// A cancel only changes the status; the status listener's STATUS_CHANGE broadcast
				// is the only notice sent.
				cache.setItemStatus(fromUri, Status.CANCELLED);
			} else if (ACTION_DOWNLOAD_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri))
					return;
				cache.setItemStatus(fromUri, Status.ERROR);
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// Without a message the generic error broadcast is sent; otherwise the message
				// travels in EXTRA_FILE.
				if (errorMessage == null || errorMessage.length() == 0)
					broadcastError();
				else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_ERROR);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILE, errorMessage);
					sendBroadcast(bcastIntent);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// The field initializer already made a map, so this only replaces a null cache (after
		// onDestroy) or the EMPTY_CACHE sentinel.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// Every status change is broadcast first and then given to the outside listener, if one is
		// set.
		cache.setListener(new Listener() {
			@Override
			public final void onItemStatusChanged(String uri, Status status) {
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onItemStatusChanged(uri, status);
			}
		});
		// The null checks keep each receiver from being registered twice; onDestroy sets them back
		// to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_DOWNLOADED);
			intentFilter.addAction(ACTION_DOWNLOADING);
			intentFilter.addAction(ACTION_DOWNLOAD_CANCELLED);
			intentFilter.addAction(ACTION_DOWNLOAD_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_SAVING);
			intentFilter.addAction(ACTION_SAVING_CANCELLED);
			intentFilter.addAction(ACTION_SAVING_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intentFilter);
			// Save state is reset together with registration so a new saver receiver starts with
			// no save in progress.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_LOADING);
			intentFilter.addAction(ACTION_CANCELLED);
			intentFilter.addAction(ACTION_LOADING_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intentFilter);
			loading = false;
			loadingFileName = "";
		}
	}

	/**
	 * From TIRAMISU on, the flag is passed so the receivers do not take broadcasts from other
	 * apps.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, since action.equals is called on it.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename != null && filename.length() > 0) {
				saveCache(filename);
			} else {
				saveCache(CACHE_FILENAME);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename != null && filename.length() > 0) {
				loadCache(filename);
			} else {
				loadCache(CACHE_FILENAME);
			}
		} else if (action.equals(ACTION_SET_ITEM)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null && fromUri.length() > 0)
				setItemStatus(fromUri, Status.valueOf(intent.getStringExtra(EXTRA_STATUS)));
		} else {
			// Actions that match none of the branches are ignored.
			if (action.equals(ACTION_DOWNLOAD)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				downloadFile(fromUri, overwrite, autoplay);
			} else if (action.equals(ACTION_DELETE)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				deleteCachedFile(fromUri);
			}
		}
		// If the process is killed, the service is not recreated until a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * A second save of the file already being saved is skipped; saving a different file replaces
	 * savingFileName, so replies for the earlier file are then ignored.
	 */
	final void saveCache(String filename) {
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName))
			return;
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the current cache to be an AudioCacheMap.
		saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		saverIntent.putExtra(EXTRA_FILENAME, filename);
		saving = true;
		savingFileName = filename;
		startService(saverIntent);
	}

	/**
	 * A repeat load of the file already loading is skipped.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFileName))
			return;
		// While a save is in flight the load waits; AudioCacheSaverReceiver starts it once the save
		// has settled.
		if (saving) {
			pendingLoadFileName = filename;
			return;
		}
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFileName = filename;
		startService(loaderIntent);
		// Clears the pending name when this call is the one that was queued.
		if (filename.equals(pendingLoadFileName))
			pendingLoadFileName = "";
	}

	private boolean saving;
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;

	/**
	 * All three outcomes end the save the same way: clear the save state, then start any pending
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SAVING.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFileName))
					return;
				Intent bIntent = new Intent();
				bIntent.setAction(BROADCAST_SAVED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bIntent);
				// saving must be false before loadCache runs, or the pending load would be queued
				// again instead of started. Example: saving "a.dat", loadCache("b.dat") stores
				// "b.dat"; the reply for "a.dat" clears saving, and loadCache("b.dat") then starts
				// the loader.
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			} else if (ACTION_SAVING_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFileName))
					return;
				broadcastCancelled(filename);
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			} else if (ACTION_SAVING_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFileName))
					return;
				broadcastError();
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * On success the whole cache object is replaced by the one the loader sent.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_LOADING.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFileName))
					return;
				loadedFileName = filename;
				cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
				if (filename.equals(pendingLoadFileName))
					pendingLoadFileName = "";
				// The loaded map is a new object, so the status listener has to be attached again
				// or no status changes would be broadcast.
				cache.setListener(new Listener() {
					@Override
					public final void onItemStatusChanged(String uri, Status status) {
						broadcastStatus(uri, status);
						if (listener != null)
							listener.onItemStatusChanged(uri, status);
					}
				});
				Intent bIntent = new Intent();
				bIntent.setAction(BROADCAST_LOADED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bIntent);
				// Load state is cleared last, after the loaded broadcast.
				loading = false;
				loadingFileName = "";
			} else if (ACTION_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFileName))
					return;
				broadcastCancelled(filename);
				loading = false;
				loadingFileName = "";
			} else if (ACTION_LOADING_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFileName))
					return;
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered only if it is registered, and its reference is then
		// cleared so onCreate can register again.
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run before cache is set to null, because saveCache returns at once when cache is
		// null.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Returns false with no cache, an empty URI, no network, or no downloaded file. Returns true
	 * for an empty stored path without changing anything. Otherwise returns true before the delete
	 * has finished.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() == 0 || !NetworkUtil.isConnected()
		 || !cache.hasDownloadedFile(fromUri))
			return false;
		final String filePath = cache.getFilePath(fromUri);
		if (filePath == null || filePath.length() == 0)
			return true;
		// A file that is already gone is treated as deleted: the item is reset to READY with no
		// DELETED broadcast.
		File fileToDelete = new File(filePath);
		if (fileToDelete.exists() == false) {
			cache.setDownloaded(fromUri, false);
			cache.setItemStatus(fromUri, Status.READY);
			return true;
		}
		// The callback uses the service's own setters, which do nothing if the cache has been set
		// to null by the time the delete finishes.
		FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
			@Override
			public final void onDeleteFinished(boolean success) {
				if (success) {
					setDownloaded(fromUri, false);
					setItemStatus(fromUri, Status.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DELETED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, filePath);
					sendBroadcast(intent);
				} else {
					// Unlike the downloader error path, here the message goes in
					// EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
					String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ERROR);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_ERROR_MESSAGE, message);
					intent.putExtra(EXTRA_FILE, fromUri);
					sendBroadcast(intent);
				}
			}
		});
		fileDeleteTask.execute(filePath);
		return true;
	}

	/**
	 * Returns false only for a missing cache, a null or empty URI, or no network; returns true
	 * both for an existing file and for a started download.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		// If the item is marked downloaded but its file no longer exists, this falls through to a
		// new download.
		if (!overwrite && cache.hasDownloadedFile(fromUri)) {
			final String filePath = cache.getFilePath(fromUri);
			File f = new File(filePath);
			if (f.exists()) {
				cache.setItemStatus(fromUri, Status.READY);
				Intent intent = new Intent();
				intent.setAction(ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, filePath);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		// The network check comes after the cached-file check, so a file that is already stored is
		// reported without a connection.
		if (!NetworkUtil.isConnected())
			return false;

		cache.setItemStatus(fromUri, Status.QUEUED);

		File dir = new File(cache.getCacheFolder());
		// Makes sure the cache folder exists before a path inside it is created; the mkdirs result
		// is not checked.
		dir.mkdirs();
		// The new path is stored on the item before the downloader starts, so later delete and
		// download calls read it from the cache.
		final String filePath = cache.createFilePath(fromUri);
		cache.setFilePath(fromUri, filePath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> wrongMimeTypes = new ArrayList<String>();
		wrongMimeTypes.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, wrongMimeTypes);
		startService(intent);
		return true;
	}

	/**
	 * Each getter returns an empty default (empty item, "", false or Status.NONE) while the cache
	 * is null.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		return cache != null ? cache.getCacheFolder() : "";
	}

	@Override
	public final void setListener(Listener l) {
		this.listener = l;
	}

	@Override
	public final boolean containsItem(String uri) {
		return cache != null ? cache.containsItem(uri) : false;
	}

	@Override
	public final boolean hasDownloadedFile(String uri) {
		return cache != null ? cache.hasDownloadedFile(uri) : false;
	}

	@Override
	public final Status getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : Status.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String createFilePath(String uri) {
		return cache != null ? cache.createFilePath(uri) : "";
	}

	/**
	 * Each setter does nothing while the cache is null.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setItemState(String uri, int progress, Status status) {
		if (cache != null)
			cache.setItemState(uri, progress, status);
	}

	@Override
	public final void setItemStatus(String uri, Status status) {
		if (cache != null)
			cache.setItemStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String filePath) {
		if (cache != null)
			cache.setFilePath(uri, filePath);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Built when the service object is created, replaced by each successful load and set to null
	 * in onDestroy; saveCache casts it to AudioCacheMap.
	 */
	CacheStore cache = new AudioCacheMap();
}
