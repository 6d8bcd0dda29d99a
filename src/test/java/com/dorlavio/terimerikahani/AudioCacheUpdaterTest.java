/*
 * Checks AudioCacheUpdater when the service is told of a FileDownloader DOWNLOADED broadcast that
 * names another cache file. It checks that the download is recorded in that file and that the
 * update is cancelled for a file that a merge has removed.
 */
package com.dorlavio.terimerikahani;

import static com.dorlavio.terimerikahani.AudioCacheService.extra.FILENAME;
import static com.dorlavio.terimerikahani.AudioCacheService.extra.FROM_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioCacheUpdaterTest extends ServiceTestBase
{
	/** What FileDownloader broadcasts for a download made for the cache file filename. */
	private void downloaded(String filename)
	{
		// Sent as FileDownloader would send it. Idling the main looper lets the service's receiver
		// run; then the updater it started is run.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent("com.dorlavio.terimerikahani.FileDownloader.broadcast.DOWNLOADED").putExtra(FROM_URI, C)
				.putExtra(AudioCacheService.extra.TO_PATH, "/music/c.mp3")
				.putExtra("com.dorlavio.terimerikahani.extra.AUDIO_CACHE_FILENAME", filename));
		shadowOf(Looper.getMainLooper()).idle();
		run(AudioCacheUpdater.class);
	}

	@Test
	public void recordsTheDownloadInItsFile() throws IOException
	{
		saveItems("other.cache", A, B);
		AudioCacheService.registerCache("other.cache", null);
		downloaded("other.cache");
		assertEquals(C, broadcastOf(AudioCacheService.broadcast.DOWNLOADED).getStringExtra(FROM_URI));
		// Reads the file itself rather than the service, so C must be written to disk next to A
		// from the earlier save.
		try (FileInputStream in = new FileInputStream(app.getFileStreamPath("other.cache"))) {
			AudioCacheMap saved = AudioCacheMap.read(in);
			assertTrue(saved.isCached(C));
			assertEquals("/music/c.mp3", saved.getFilePath(C));
			assertTrue(saved.hasItem(A));
		}
	}

	@Test
	public void aFileMergedAwayIsNotUpdated()
	{
		// A merge whose file is missing marks it not found
		Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "gone.cache")
			.putExtra(AudioCacheService.extra.MERGE_AND_DELETE, true)).create().startCommand(0, 1);
		// The loader works on its own thread, so the test polls until the merge marks the file not
		// found.
		await(() -> AudioCacheService.wasNotFound(app, "gone.cache"));
		downloaded("gone.cache");
		broadcastOf(UPDATER_CANCELLED);
		// The updater cancels without saving, so the merged-away file is not created again.
		assertFalse(app.getFileStreamPath("gone.cache").exists());
	}
}
