/*
 * Fetches one URI into a file on the IntentService worker thread and reports each stage by local
 * broadcast. It sends DOWNLOADED at once when the target exists and OVERWRITE is off. Otherwise it
 * sends DOWNLOADING after the response checks, PROGRESS while copying, then DOWNLOADED, or ERROR
 * with the exception text. The ACCEPT_HEADER extra sets the request's Accept header, and
 * UNACCEPTABLE_MIME_TYPES rejects types.
 */
package com.dorlavio.terimerikahani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread. Every broadcast carries the
 * extras it was started with; a failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
	static final String BROADCAST = "com.dorlavio.terimerikahani.FileDownloader.broadcast.";
	static final String EXTRA = "com.dorlavio.terimerikahani.extra.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Sends a copy of the intent: the broadcast is delivered later, on the main thread.
	 */
	private void broadcast(String name, Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent).setAction(BROADCAST + name));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The reply holds every extra the caller sent, such as FROM_URI or AUDIO_CACHE_FILENAME,
		// so receivers can tell which download it is about.
		Intent reply = new Intent().putExtras(intent);
		File file = new File(intent.getStringExtra(AudioCacheService.extra.TO_PATH));
		// An existing file counts as downloaded unless OVERWRITE is set, and nothing is fetched.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.extra.OVERWRITE, false)) {
			broadcast("DOWNLOADED", reply);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.extra.FROM_URI)).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Codes of 400 and up, e.g. 404, go to the catch below as errors.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared: "text/html; charset=utf-8" is
			// checked as "text/html".
			if (type != null && unacceptables != null && unacceptables.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable type " + type);
			}
			broadcast("DOWNLOADING", reply);
			// -1 when the server sends no length, passed on unchanged as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0, lastProgress = 0;
			// Both streams are closed before DOWNLOADED is sent, so the file is complete when
			// receivers see it.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					done += n;
					// At most two progress broadcasts a second, each of which updates the notification
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						broadcast("PROGRESS", new Intent(reply).putExtra(EXTRA + "PROGRESS_BYTES", done)
						                                       .putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			broadcast("DOWNLOADED", reply);
		} catch (IOException ex) {
			// Also runs for failures before the copy, so with OVERWRITE an existing file is
			// deleted even when the server answers with an error.
			file.delete();
			// ERROR_MESSAGE is the exception text, e.g. "java.io.IOException: HTTP 404 Not Found".
			broadcast("ERROR", reply.putExtra(AudioCacheService.extra.ERROR_MESSAGE, ex.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
