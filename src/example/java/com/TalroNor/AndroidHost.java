package com.TalroNor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does Android's part, under Robolectric, for the services that AudioCacheService starts: it runs
 * each started service as Android would (one instance per class, destroyed once it stops itself),
 * runs AsyncTasks, and delivers what their background work posts to the main thread.
 */
public class AndroidHost {
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public AndroidHost() {
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/**
	 * Returns once every started service has stopped itself and no task or broadcast is left.
	 */
	public void runUntilIdle() throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
				ServiceController<? extends Service> service = i.next();
				if (shadowOf(service.get()).isStoppedBySelf()) {
					service.destroy();
					i.remove();
				}
			}
			Intent next = application.getNextStartedService();
			if (next != null) {
				String name = next.getComponent().getClassName();
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
				services.get(name).withIntent(next).startCommand(0, ++startId);
			} else if (tasks.runAll() == 0) {
				if (services.isEmpty())
					return;
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("Still running: " + services.keySet());
				Thread.sleep(10);
			}
		}
	}
}
