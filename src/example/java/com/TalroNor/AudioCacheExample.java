package com.TalroNor;

import static com.TalroNor.AudioCacheService.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.TalroNor.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/**
 * The start, run by the README's start command and left out of the plain test run. Robolectric
 * stands in for Android: this creates AudioCacheService, binds to it, prints each of its
 * broadcasts and each change told to the bound listener, sends it the commands in the system
 * property example.args, runs the services it starts until they are done, and at the end destroys
 * it. Commands: download URL, overwrite URL, delete URL, save FILE, load FILE, set URL STATUS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
	private static final String[] BROADCASTS = { BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
			BROADCAST_STATUS_CHANGE, BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR,
			BROADCAST_CANCELLED, ALREADY_IN_CACHE };

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		Application application = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : BROADCASTS)
			filter.addAction(action);
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
				for (String key : intent.getExtras().keySet())
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
							.append(intent.getExtras().get(key));
				System.out.println(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		Intent bindIntent = new Intent(application, AudioCacheService.class);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(bindIntent);
		binder.getService().setListener(new CacheStore.Listener() {
			@Override
			public void onItemStatusChanged(String uri, Status status) {
				System.out.println("listener " + uri + " " + status);
			}
		});

		String[] args = System.getProperty("example.args", "").trim().split("\\s+");
		for (int i = 0; i < args.length && args[i].length() > 0; i++) {
			int first = i;
			String command = args[i];
			Intent intent = new Intent(application, AudioCacheService.class);
			if (command.equals("download") || command.equals("overwrite"))
				intent.setAction(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, args[++i])
						.putExtra(EXTRA_OVERWRITE, command.equals("overwrite"));
			else if (command.equals("delete"))
				intent.setAction(ACTION_DELETE).putExtra(EXTRA_FROM_URI, args[++i]);
			else if (command.equals("save"))
				intent.setAction(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, args[++i]);
			else if (command.equals("load"))
				intent.setAction(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, args[++i]);
			else if (command.equals("set"))
				intent.setAction(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, args[++i]).putExtra(EXTRA_STATUS, args[++i]);
			else
				throw new IllegalArgumentException("Unknown command " + command);
			System.out.println("> " + String.join(" ", Arrays.copyOfRange(args, first, i + 1)));
			controller.withIntent(intent).startCommand(0, i);
			host.runUntilIdle();
		}
		System.out.println("> destroy");
		controller.destroy();
		host.runUntilIdle();
	}
}
