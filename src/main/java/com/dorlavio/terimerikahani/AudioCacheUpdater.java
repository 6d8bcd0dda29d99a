package com.dorlavio.terimerikahani;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download made for another cache file in that file: its registered map, else the file
 * as AudioCacheLoader reads it, saved as AudioCacheSaver saves it. It is started in the
 * foreground like the saver. Its replies carry the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	private static final String BROADCAST = "com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action gets no reply at all.
		if (!"com.dorlavio.terimerikahani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.dorlavio.terimerikahani.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dorlavio.terimerikahani.extra.KEY");
		String path = intent.getStringExtra("com.dorlavio.terimerikahani.extra.PATH");
		// The reply carries every extra it was started with, including KEY and PATH.
		Intent reply = new Intent().putExtras(intent);
		// A file merged into another one is gone for good: nothing is recorded in it
		if (AudioCacheService.wasNotFound(this, filename)) {
			broadcast(BROADCAST + "CANCELLED", reply);
			return;
		}
		String result = "ERROR";
		try {
			// A registered map is taken first, so unsaved changes in memory are kept rather than
			// replaced by what the file holds.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = AudioCacheLoader.load(this, filename);
			}
			if (cache == null) {
				cache = new AudioCacheMap(null);
			}
			// setPath comes first because it resets complete to false, and it may delete the file
			// at the item's old path.
			cache.setPath(key, path);
			cache.setComplete(key, true);
			cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			if (save(this, filename, cache)) {
				result = "SAVED";
			}
		} catch (IOException ex) {
			// reported as ERROR
		}
		broadcast(BROADCAST + result, reply);
	}
}
