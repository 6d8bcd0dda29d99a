package com.dorlavio.terimerikahani;

/**
 * One entry of the cache: the URI it was downloaded from, the file it is stored in, and how far
 * its download has got.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fromUri	= "";
	public String path	= "";
	/**
	 * A new item is READY, with empty URI and path, not complete, and progress 0.
	 */
	public ItemStatus status	= ItemStatus.READY;
	public boolean complete;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
