/*
 * Saves a registered AudioCacheMap to the app's private file on the IntentService worker thread
 * and reports SAVED, ERROR or CANCELLED by local broadcast carrying FILENAME. onCreate puts the
 * service in the foreground before any intent is handled. AudioCacheUpdater reuses the named
 * constructor, broadcast and save.
 */
package com.dorlavio.terimerikahani;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name, on its worker thread.
 * It is started in the foreground, so it shows a notification on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass name its worker thread, as AudioCacheUpdater does.
	 */
	AudioCacheSaver(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}

	final void broadcast(String action, Intent intent)
	{
		// setAction returns the same intent, so the caller's intent itself is changed and sent,
		// not a copy as in FileDownloader.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction(action));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.extra.FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays CANCELLED when getCache returns null: nothing is written and any existing file is
		// left as it was.
		String result = "CANCELLED";
		if (cache != null) {
			result = save(this, filename, cache) ? "SAVED" : "ERROR";
		}
		broadcast("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast." + result,
		          new Intent().putExtra(AudioCacheService.extra.FILENAME, filename));
	}

	static boolean save(Context context, String filename, AudioCacheMap cache)
	{
		// The stream replaces the file's content; an IOException from opening, writing or closing
		// makes the result false.
		try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
			cache.write(out);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
