package com.dorlavio.terimerikahani;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a map and registers it with AudioCacheService, on its worker
 * thread. Its replies carry FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.extra.FILENAME);
		String result;
		try {
			AudioCacheMap cache = load(this, filename);
			if (cache == null) {
				result = "FILE_NOT_FOUND";
			} else {
				// The map is registered before LOADED is sent, so it is already in the registry
				// when a receiver hears of it.
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			}
		} catch (IOException ex) {
			result = "ERROR";
		}
		// The result becomes the action's last part: LOADED, FILE_NOT_FOUND or ERROR.
		// MERGE_AND_DELETE is echoed back as given, false when it was absent.
		Intent reply = new Intent("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast." + result);
		reply.putExtra(AudioCacheService.extra.FILENAME, filename);
		reply.putExtra(AudioCacheService.extra.MERGE_AND_DELETE,
		               intent.getBooleanExtra(AudioCacheService.extra.MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Returns null when the file does not exist.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// The file is in the app's private files directory, so filename must be a plain name; a
		// path separator in it makes this throw.
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return null;
		}
		// The stream is closed even when read throws, such as on a truncated file.
		try (InputStream in = new FileInputStream(file)) {
			return AudioCacheMap.read(in);
		}
	}
}
