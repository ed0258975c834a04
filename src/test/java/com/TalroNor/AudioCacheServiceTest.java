/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that counts requests,
 * with AndroidHost running the helper services and tasks that the service starts. Each test sends
 * start intents straight to onStartCommand, runs until idle, then checks the cache through
 * CacheStore methods and the broadcasts recorded by the application shadow. The server is created
 * before each test and stopped after it, so base holds a new port each time.
 */
package com.TalroNor;

import static com.TalroNor.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.TalroNor.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * A and B are used only for entries set directly or by commands that make no request, so their
	 * host is never contacted.
	 */
	private static final String A = "http://example.test/a.mp3";
	private static final String B = "http://example.test/b.mp3";
	private static final byte[] AUDIO = { 'I', 'D', '3', 0, 1, 2, 3 };

	private final AndroidHost host = new AndroidHost();
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/a.mp3", "audio/mpeg", AUDIO);
		serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(String path, final String type, final byte[] body) {
		// Each request to a registered path is counted, which lets the download test prove that a
		// cached answer made no request. An unregistered path such as /missing.mp3 gets the
		// server's own 404 and is not counted.
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static AudioCacheService newService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void send(AudioCacheService service, String action, String extra, String value) {
		// Calling onStartCommand directly, rather than through startService, runs the command at
		// once on the test thread; startId is always 1 here.
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}

	private static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// The shadow keeps every broadcast sent during the test, from any service, so last returns
		// the newest of an action overall.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	private static Intent last(String action) {
		List<Intent> found = broadcasts(action);
		assertFalse("no " + action, found.isEmpty());
		return found.get(found.size() - 1);
	}

	/**
	 * Marks an entry as downloaded at a given path with no network, for the delete, save and load
	 * tests.
	 */
	private static void cached(AudioCacheService service, String uri, String path) {
		service.setFilePath(uri, path);
		service.setDownloaded(uri, true);
		service.setItemStatus(uri, Status.DOWNLOADED);
	}

	@Test
	public void boundClientHearsStatusChangesAndTheyAreBroadcast() {
		AudioCacheService service = newService();
		@SuppressWarnings("unchecked")
		CacheStore bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<String> heard = new ArrayList<>();
		bound.setListener((uri, status) -> heard.add(uri + " " + status));
		bound.setItemStatus(A, Status.QUEUED);
		// The listener set through the binder must be called during setItemStatus itself, before
		// it returns.
		assertEquals(Arrays.asList(A + " QUEUED"), heard);
		assertEquals(A, last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void setItemSetsTheNamedStatus() {
		AudioCacheService service = newService();
		service.onStartCommand(new Intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, A).putExtra(EXTRA_STATUS, "READY"), 0, 1);
		service.onStartCommand(new Intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, B).putExtra(EXTRA_STATUS, "ERROR"), 0, 2);
		// An empty URI sets nothing: three commands yield only two status broadcasts, and "" is
		// not added.
		service.onStartCommand(new Intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, "").putExtra(EXTRA_STATUS, "READY"), 0, 3);
		assertEquals(Status.READY, service.getStatus(A));
		assertEquals(Status.ERROR, service.getStatus(B));
		assertEquals(2, broadcasts(BROADCAST_STATUS_CHANGE).size());
		assertFalse(service.containsItem(""));
	}

	@Test
	public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception {
		AudioCacheService service = newService();
		String uri = base + "/a.mp3";
		send(service, ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
		host.runUntilIdle();
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts(BROADCAST_STATUS_CHANGE))
			statuses.add(intent.getStringExtra(EXTRA_STATUS));
		// A first download must broadcast exactly these three statuses, in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(uri, last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
		String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
		assertEquals(path, service.getFilePath(uri));
		assertTrue(service.hasDownloadedFile(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

		// The second ask must be answered from the cache: still one request, and the status goes
		// to READY.
		send(service, ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
		host.runUntilIdle();
		assertEquals(path, last(ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		assertEquals(Status.READY, service.getStatus(uri));
		assertEquals(1, requests.get());

		// Overwrite forces a second request, and the status returns to DOWNLOADED.
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_OVERWRITE, true), 0, 2);
		host.runUntilIdle();
		assertEquals(2, requests.get());
		assertEquals(Status.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void refusedContentTypeAndHttpErrorEndInError() throws Exception {
		AudioCacheService service = newService();
		// page.html is served with a 200 and an HTML type, and missing.mp3 is not served at all.
		// Both must end in ERROR, with no file left at the path assigned to them.
		for (String uri : new String[] { base + "/page.html", base + "/missing.mp3" }) {
			send(service, ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
			host.runUntilIdle();
			assertEquals(Status.ERROR, service.getStatus(uri));
			assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		assertTrue(broadcasts(BROADCAST_DOWNLOADED).isEmpty());
	}

	@Test
	public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
		AudioCacheService service = newService();
		File file = File.createTempFile("audio", ".mp3");
		// A folder that holds a file cannot be deleted.
		File folder = Files.createTempDirectory("audio").toFile();
		new File(folder, "c").createNewFile();
		cached(service, A, file.getPath());
		cached(service, B, folder.getPath());
		send(service, ACTION_DELETE, EXTRA_FROM_URI, A);
		send(service, ACTION_DELETE, EXTRA_FROM_URI, B);
		host.runUntilIdle();
		assertFalse(file.exists());
		assertFalse(service.hasDownloadedFile(A));
		assertEquals(Status.READY, service.getStatus(A));
		assertEquals(A, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertEquals(B, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
		// The exact message is asserted, so changing its wording breaks this test.
		assertEquals("Unable to delete file " + folder.getPath(), last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(service.hasDownloadedFile(B));

		// The service stops before the delete task reports.
		cached(service, A, file.getPath());
		file.createNewFile();
		send(service, ACTION_DELETE, EXTRA_FROM_URI, A);
		// The service is destroyed while the delete task still waits in AndroidHost's paused
		// executor; runUntilIdle then runs it, and the file must still be gone.
		service.onDestroy();
		host.runUntilIdle();
		assertFalse(file.exists());
	}

	@Test
	public void savedMapLoadsIntoANewServiceAndIsSavedBackWhenItStops() throws Exception {
		AudioCacheService saving = newService();
		cached(saving, A, "/a.mp3");
		cached(saving, B, "/b.mp3");
		// B gets ERROR after being cached, so the round trip must keep a status other than
		// DOWNLOADED alongside the downloaded flag.
		saving.setItemStatus(B, Status.ERROR);
		send(saving, ACTION_SAVE_CACHE, EXTRA_FILENAME, "a.dat");
		host.runUntilIdle();
		assertEquals("a.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

		// A controller is kept so this service can be destroyed later; the reloaded service must
		// then see READY, which was set only after the first save.
		ServiceController<AudioCacheService> loading = Robolectric.buildService(AudioCacheService.class).create();
		send(loading.get(), ACTION_LOAD_CACHE, EXTRA_FILENAME, "a.dat");
		host.runUntilIdle();
		assertEquals("a.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertEquals(Status.DOWNLOADED, loading.get().getStatus(A));
		assertEquals(Status.ERROR, loading.get().getStatus(B));
		assertEquals("/b.mp3", loading.get().getFilePath(B));
		assertTrue(loading.get().hasDownloadedFile(B));
		// Must broadcast, showing that changes to the loaded map still reach the service's
		// broadcasts.
		loading.get().setItemStatus(A, Status.READY);
		assertEquals(A, last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
		assertEquals("READY", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));

		loading.destroy();
		host.runUntilIdle();
		AudioCacheService reloaded = newService();
		send(reloaded, ACTION_LOAD_CACHE, EXTRA_FILENAME, "a.dat");
		host.runUntilIdle();
		assertEquals(Status.READY, reloaded.getStatus(A));
	}

	@Test
	public void loadingAMissingFileSaysSoAndKeepsTheMap() throws Exception {
		AudioCacheService service = newService();
		cached(service, A, "/a.mp3");
		send(service, ACTION_LOAD_CACHE, EXTRA_FILENAME, "none.dat");
		host.runUntilIdle();
		// A failed load must broadcast an error, no loaded broadcast, and leave the existing entry
		// as it was.
		assertNotNull(last(BROADCAST_ERROR));
		assertTrue(broadcasts(BROADCAST_LOADED).isEmpty());
		assertEquals("/a.mp3", service.getFilePath(A));
	}

	@Test
	public void loadAskedForDuringASaveStartsAfterIt() throws Exception {
		AudioCacheService service = newService();
		cached(service, A, "/a.mp3");
		send(service, ACTION_SAVE_CACHE, EXTRA_FILENAME, "a.dat");
		send(service, ACTION_LOAD_CACHE, EXTRA_FILENAME, "a.dat");
		// While the save is still pending, the load has not yet started a service of its own.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
		host.runUntilIdle();
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The save must finish before the load starts, and the loaded map must match the one
		// saved.
		assertTrue(all.indexOf(last(BROADCAST_SAVED)) < all.indexOf(last(BROADCAST_LOADED)));
		assertEquals("/a.mp3", service.getFilePath(A));
	}
}
