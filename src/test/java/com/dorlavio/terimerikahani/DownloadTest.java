/*
 * Runs downloads against a local HttpServer. The tests check that DOWNLOAD and the download
 * methods start FileDownloader and that results land in the cache with their status and bytes.
 * They also check that an HTML page or a 404 is refused, that a cached URI is fetched again only
 * with OVERWRITE, and that nothing starts without a network.
 */
package com.dorlavio.terimerikahani;

import static com.dorlavio.terimerikahani.AudioCacheService.extra.FROM_URI;
import static com.dorlavio.terimerikahani.AudioCacheService.extra.TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DownloadTest extends ServiceTestBase
{
	/**
	 * Served for every path and compared byte for byte with the downloaded file.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	private HttpServer server;

	@Before
	public void startServer() throws IOException
	{
		// Any path but the page is audio; /missing.mp3 is not found
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/page.mp3");
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// The 404 still sends a body, so the error comes from the status code alone.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void download(String name, boolean overwrite)
	{
		start(new Intent(AudioCacheService.actions.DOWNLOAD).putExtra(FROM_URI, url(name))
			.putExtra(AudioCacheService.extra.OVERWRITE, overwrite));
		run(FileDownloader.class);
	}

	private void assertCached(String name) throws IOException
	{
		assertTrue(service.isCached(url(name)));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url(name)).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(service.getFilePath(url(name)))));
	}

	@Test
	public void downloadsIntoTheCache() throws IOException
	{
		// The service sends this intent after DOWNLOADED, seen below as the "play" broadcast.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		start(new Intent(AudioCacheService.actions.DOWNLOAD).putExtra(FROM_URI, url("a.mp3"))
			.putExtra(AudioCacheService.extra.AUTOPLAY, true)
			.putExtra(AudioCacheService.extra.AUTOPLAY_INTENT, autoplay));
		run(FileDownloader.class);
		assertEquals(url("a.mp3"), broadcastOf(AudioCacheService.broadcast.DOWNLOADING).getStringExtra(FROM_URI));
		broadcastOf(AudioCacheService.broadcast.DOWNLOADED);
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// downloadFile answers true when it started a downloader.
		assertTrue(service.downloadFile(url("b.mp3")));
		run(FileDownloader.class);
		assertEquals(url("b.mp3"), broadcastOf(AudioCacheService.broadcast.DOWNLOADED).getStringExtra(FROM_URI));
		assertCached("a.mp3");
		assertCached("b.mp3");
	}

	@Test
	public void aPageOrAnHttpErrorIsNotCached()
	{
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			download(name, false);
			broadcastOf(AudioCacheService.broadcast.ERROR);
			assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(name)).status);
			// FileDownloader deletes what it wrote on failure, so nothing exists at the item's
			// path.
			assertFalse(new File(service.getFilePath(url(name))).exists());
		}
	}

	@Test
	public void aCachedUriIsFetchedAgainOnlyToOverwrite() throws IOException
	{
		download("a.mp3", false);
		broadcastOf(AudioCacheService.broadcast.DOWNLOADED);
		String first = service.getFilePath(url("a.mp3"));

		start(new Intent(AudioCacheService.actions.DOWNLOAD).putExtra(FROM_URI, url("a.mp3")));
		// A second DOWNLOAD without OVERWRITE reports ALREADY_IN_CACHE with the same path, starts
		// no downloader and leaves the foreground.
		assertEquals(first, broadcastOf(AudioCacheService.broadcast.ALREADY_IN_CACHE).getStringExtra(TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		download("a.mp3", true);
		// With OVERWRITE the item moves to a new path. The old file's deletion is reported as
		// DELETED with the first path.
		assertEquals(first, broadcastOf(AudioCacheService.broadcast.DELETED).getStringExtra(TO_PATH));
		broadcastOf(AudioCacheService.broadcast.DOWNLOADED);
		assertNotEquals(first, service.getFilePath(url("a.mp3")));
		assertFalse(new File(first).exists());
		assertCached("a.mp3");
	}

	@Test
	public void offlineNothingIsStarted()
	{
		// No active network makes NetworkChecker.isConnected false.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// download answers false, starts nothing and still leaves the foreground.
		assertFalse(service.download(url("a.mp3"), false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
