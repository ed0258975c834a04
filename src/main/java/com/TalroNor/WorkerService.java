package com.TalroNor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services that AudioCacheService starts: each start's work runs in turn on one
 * background thread, its broadcasts go out from the main thread, and the service stops itself once
 * no work is left.
 */
abstract class WorkerService extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pending;
	private int lastStartId;

	/**
	 * Set by onDestroy; work that has not finished by then ends as cancelled.
	 */
	volatile boolean stopped;

	/**
	 * Reads a start's intent on the main thread and returns its work, which gives the result
	 * broadcast.
	 */
	abstract Callable<Intent> start(Intent intent);

	/**
	 * The result broadcast for work that threw.
	 */
	abstract Intent error(Intent intent, Exception e);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final Callable<Intent> work = start(intent);
		pending++;
		lastStartId = startId;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Intent result;
				try {
					result = work.call();
				} catch (Exception e) {
					result = error(intent, e);
				}
				broadcast(result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (--pending == 0)
							stopSelf(lastStartId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		executor.shutdown();
	}

	final void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
