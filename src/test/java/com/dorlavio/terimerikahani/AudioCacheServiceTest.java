/*
 * Drives AudioCacheService through onStartCommand and its binder. The tests check what SET_ITEM
 * and DELETE do to an item and which broadcasts they send, using the base class's recorded
 * broadcasts and the URI A.
 */
package com.dorlavio.terimerikahani;

import static com.dorlavio.terimerikahani.AudioCacheService.extra.FROM_URI;
import static com.dorlavio.terimerikahani.AudioCacheService.extra.TO_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTestBase
{
	@Test
	public void startsAndBinds()
	{
		// Expects START to answer START_NOT_STICKY and the "audio_cache" channel to exist, the
		// channel AudioCacheSaver's notification uses.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(AudioCacheService.actions.START), 0, 1));
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		// The binder hands back the service object itself, so calls through it act on the same
		// instance.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
	}

	@Test
	public void setItemIsSeenThroughTheBinder()
	{
		AudioCacheInterface cache = (AudioCacheInterface) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		List<CacheItem.ItemStatus> told = new ArrayList<>();
		// Records each status passed to the listener. The single DOWNLOADED entry checked below
		// shows one call for one SET_ITEM.
		cache.setStatusListener((uri, status) -> told.add(status));
		setItem(A, "/music/a.mp3");
		assertTrue(cache.hasItem(A));
		// SET_ITEM sets the path and status but not complete, so isCached stays false until
		// setComplete(true) at the end.
		assertFalse(cache.isCached(A));
		assertEquals("/music/a.mp3", cache.getFilePath(A));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(A).status);
		assertEquals(Collections.singletonList(CacheItem.ItemStatus.DOWNLOADED), told);
		Intent change = broadcastOf(AudioCacheService.broadcast.STATUS_CHANGE);
		assertEquals("DOWNLOADED", change.getStringExtra(AudioCacheService.extra.STATUS));
		cache.setComplete(A, true);
		assertTrue(cache.isCached(A));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		File file = new File(app.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		setItem(A, file.getPath());
		service.setComplete(A, true);
		start(new Intent(AudioCacheService.actions.DELETE).putExtra(FROM_URI, A));
		assertEquals(file.getPath(), broadcastOf(AudioCacheService.broadcast.DELETED).getStringExtra(TO_PATH));
		assertFalse(file.exists());
		// After DELETE the item is back to READY and no longer complete.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(A).status);
		assertFalse(service.getItem(A).complete);
	}

	@Test
	public void deleteReportsAFileThatStays()
	{
		// A directory that holds a file can't be deleted
		File directory = new File(app.getFilesDir(), "full");
		assertTrue(new File(directory, "inside").mkdirs());
		setItem(A, directory.getPath());
		service.setComplete(A, true);
		start(new Intent(AudioCacheService.actions.DELETE).putExtra(FROM_URI, A));
		Intent error = broadcastOf(AudioCacheService.broadcast.ERROR);
		// The message is the unable_to_delete_file string formatted with the path that stayed.
		assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
		             error.getStringExtra(AudioCacheService.extra.ERROR_MESSAGE));
		assertTrue(directory.exists());
	}

	private void setItem(String uri, String path)
	{
		// The status is passed as the enum constant's name, "DOWNLOADED".
		start(new Intent(AudioCacheService.actions.SET_ITEM).putExtra(FROM_URI, uri).putExtra(TO_PATH, path)
			.putExtra(AudioCacheService.extra.STATUS, "DOWNLOADED"));
	}
}
