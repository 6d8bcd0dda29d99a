/*
 * Tests the cache file actions. These are SAVE_CACHE and LOAD_CACHE, loading the current file
 * after a restart, merging a file into the current map and deleting it, AudioCacheMap's merge
 * rule, and a load waiting for a pending save of the same file. The services that
 * AudioCacheService starts are run by hand through the base class.
 */
package com.dorlavio.terimerikahani;

import static com.dorlavio.terimerikahani.AudioCacheService.extra.FILENAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CacheFilesTest extends ServiceTestBase
{
	@Test
	public void savesOnlyWhenAskedOrChanged()
	{
		start(new Intent(AudioCacheService.actions.SAVE_CACHE).putExtra(FILENAME, "saved.cache")
			.putExtra(AudioCacheService.extra.ONLY_IF_CHANGED, true));
		// With ONLY_IF_CHANGED and nothing changed, no saver is started.
		assertNull(shadowOf(app).getNextStartedService());
		saveItems("saved.cache", A);
		assertTrue(app.getFileStreamPath("saved.cache").exists());
	}

	@Test
	public void loadsTheCurrentFile()
	{
		saveItems("load.cache", A, B);
		// The registry is static and outlives restartService, so null is put under the name and
		// the statuses checked below come from the file.
		AudioCacheService.registerCache("load.cache", null);
		restartService();
		service.setCurrentFile("load.cache", false);
		run(AudioCacheLoader.class);
		assertEquals("load.cache", broadcastOf(AudioCacheService.broadcast.LOADED).getStringExtra(FILENAME));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(A).status);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(B).status);

		service.setCurrentFile("none.cache", false);
		run(AudioCacheLoader.class);
		// A current file that does not exist ends in ERROR rather than LOADED.
		broadcastOf(AudioCacheService.broadcast.ERROR);
	}

	@Test
	public void aLoadOfAnotherFileCanBeAskedForAgain()
	{
		saveItems("another.cache", A);
		start(new Intent(AudioCacheService.actions.LOAD_CACHE).putExtra(FILENAME, "another.cache"));
		Intent load = shadowOf(app).getNextStartedService();
		// Calls onHandleIntent directly, then idles the main looper so the service handles LOADED
		// before the second request.
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		start(new Intent(AudioCacheService.actions.LOAD_CACHE).putExtra(FILENAME, "another.cache"));
		// Once the first load is done, the same file can be loaded again and a new loader is
		// started.
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergesAFileIntoTheCurrentOneAndDeletesIt()
	{
		saveItems("merge.cache", A, B);
		restartService();
		service.setStatus(C, CacheItem.ItemStatus.QUEUED);
		Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "merge.cache")
			.putExtra(AudioCacheService.extra.MERGE_AND_DELETE, true)).create().startCommand(0, 1);
		broadcastOf(AudioCacheService.broadcast.LOADED);
		// C was queued only in the current map and is kept next to A and B taken from the file.
		assertTrue(service.hasItem(A) && service.hasItem(B) && service.hasItem(C));
		// The file is deleted off the test thread, so the test polls for it.
		await(() -> !app.getFileStreamPath("merge.cache").exists());
		assertTrue(AudioCacheService.wasNotFound(app, "merge.cache"));
	}

	@Test
	public void aMergeTakesMissingItemsAndCompleteCopies()
	{
		AudioCacheMap current = new AudioCacheMap(null);
		AudioCacheMap other = new AudioCacheMap(null);
		current.setPath(A, "/current/a.mp3");
		current.setPath(B, "/current/b.mp3");
		current.setComplete(B, true);
		other.setPath(A, "/other/a.mp3");
		other.setComplete(A, true);
		other.setPath(B, "/other/b.mp3");
		other.setPath(C, "/other/c.mp3");
		current.mergeFrom(other);
		// A is incomplete here and complete in other, so other's path wins. B is complete here and
		// keeps "/current/b.mp3". C is missing here and is taken.
		assertEquals("/other/a.mp3", current.getFilePath(A));
		assertEquals("/current/b.mp3", current.getFilePath(B));
		assertEquals("/other/c.mp3", current.getFilePath(C));
	}

	@Test
	public void aLoadWaitsForTheSaveOfItsFile()
	{
		service.setStatus(A, CacheItem.ItemStatus.QUEUED);
		start(new Intent(AudioCacheService.actions.SAVE_CACHE).putExtra(FILENAME, "queued.cache"));
		Intent save = shadowOf(app).getNextStartedService();
		start(new Intent(AudioCacheService.actions.LOAD_CACHE).putExtra(FILENAME, "queued.cache"));
		// No loader starts while the save of the same file is pending. It starts only after SAVED.
		assertNull(shadowOf(app).getNextStartedService());
		Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
		broadcastOf(AudioCacheService.broadcast.SAVED);
		run(AudioCacheLoader.class);
	}
}
