package com.dorlavio.terimerikahani;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by URI. The setters make the item when it is missing. It is read and written
 * from the saver's, loader's and updater's threads too, so the items are kept in a
 * ConcurrentHashMap.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String fromUri, String path, boolean ok);
	}

	static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	DeleteListener deleteListener;
	AudioCacheInterface.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * A missing URI gets a blank item (READY, empty path, not complete), so every setter works on
	 * a URI never seen before.
	 */
	private CacheItem obtainItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.fromUri = fromUri;
			items.put(fromUri, item);
		}
		return item;
	}

	public void setStatus(String fromUri, CacheItem.ItemStatus status)
	{
		CacheItem item = obtainItem(fromUri);
		// The listener is told only of real changes; setting the same status twice tells it once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	}

	public void setProgress(String fromUri, int progress)
	{
		obtainItem(fromUri).progress = progress;
	}

	public void setComplete(String fromUri, boolean complete)
	{
		obtainItem(fromUri).complete = complete;
	}

	/**
	 * Moving an item to a new path deletes the file at its old path, so only one copy is kept.
	 * The new path holds nothing yet, so the item is no longer complete.
	 */
	public void setPath(String fromUri, String path)
	{
		CacheItem item = obtainItem(fromUri);
		// The same path is a no-op that keeps complete and the file. A new item's path is "", so
		// setPath(uri, "") does nothing.
		if (item.path.equals(path)) {
			return;
		}
		// For a new item the old path is "", which names no existing file, so nothing is deleted.
		File old = new File(item.path);
		item.path = path;
		item.complete = false;
		if (old.exists()) {
			// The listener also hears of a failed delete, with ok false.
			boolean ok = old.delete();
			if (deleteListener != null) {
				deleteListener.onDelete(fromUri, old.getAbsolutePath(), ok);
			}
		}
	}

	public boolean hasItem(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}

	public boolean isCached(String fromUri)
	{
		CacheItem item = getItem(fromUri);
		return item.complete && item.path.length() > 0;
	}

	public CacheItem getItem(String fromUri)
	{
		// A null or unknown URI gets a fresh blank item, never null; changes made to it are not
		// kept in the map.
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public String getFilePath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment, with a number added when a
	 * file or another item already holds that name.
	 */
	public String createFilePath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() <= 0) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character splits off an extension, so ".mp3" is numbered as
		// ".mp3-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		File file = new File(directory, name);
		// Paths held by items count as taken too, so two downloads not yet on disk never get the
		// same name.
		for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
			file = new File(directory, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean holdsPath(String path)
	{
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the other map's items that this one lacks, or holds incomplete where the other's is
	 * complete.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem item : other.items.values()) {
			CacheItem mine = items.get(item.fromUri);
			if (mine == null || (!mine.complete && item.complete)) {
				// The other map's item object itself goes in, so afterwards both maps hold it. An
				// incomplete item never replaces one already here.
				items.put(item.fromUri, item);
			}
		}
	}

	/**
	 * Format: an int count, then per item the URI, path and status name as UTF, complete, and
	 * progress. read must follow the same order. writeUTF throws on strings over 65535 encoded
	 * bytes.
	 */
	public void write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// A copy, so the count matches the items written while another thread changes the map
		List<CacheItem> list = new ArrayList<>(items.values());
		out.writeInt(list.size());
		for (CacheItem item : list) {
			out.writeUTF(item.fromUri);
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.complete);
			out.writeInt(item.progress);
		}
		// The stream is flushed but not closed; the caller owns it.
		out.flush();
	}

	public static AudioCacheMap read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		AudioCacheMap cache = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			item.fromUri = in.readUTF();
			item.path = in.readUTF();
			// Status names are stored, so renaming an ItemStatus constant makes older files fail
			// with IllegalArgumentException.
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.progress = in.readInt();
			cache.items.put(item.fromUri, item);
		}
		return cache;
	}
}
