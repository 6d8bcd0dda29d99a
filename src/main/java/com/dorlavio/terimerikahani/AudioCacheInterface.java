package com.dorlavio.terimerikahani;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache, through the service that
 * ServiceBinder.getService() hands out.
 */
public interface AudioCacheInterface
{
	/**
	 * hasItem only says an item exists; isCached also needs it complete with a non-empty path, so
	 * a URI can have an item yet not be cached.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
	}

	void setStatusListener(StatusListener listener);

	void setStatus(String fromUri, CacheItem.ItemStatus status);

	void setProgress(String fromUri, int total);

	void setComplete(String fromUri, boolean complete);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	String getFilePath(String fromUri);

	boolean downloadFile(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String fromUri);
}
