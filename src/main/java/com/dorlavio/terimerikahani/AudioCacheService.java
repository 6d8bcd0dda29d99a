/*
 * Keeps one in-memory audio cache map tied to the name of a current cache file. Downloading,
 * saving and loading are handed to other services through intents, and their results come back to
 * the four local broadcast receivers that onCreate registers. The methods and receivers share
 * several fields. savingFile, loadingFile and queuedSaveFile allow one save and one tracked load
 * at a time; activeDownloads and pendingDownloads keep the foreground notification up while
 * downloads run; lastChangeTime and lastSaveTime decide whether a save is due. Item status changes
 * flow from the map through itemListener to local broadcasts, and a static registry maps cache
 * file names to maps so other components can reach them through getCache.
 */
package com.dorlavio.terimerikahani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work arrives either as onStartCommand actions or as direct calls through the binder returned by
 * onBind; both paths reach the same methods and share the same fields, so the service is one state
 * machine whichever way it is driven.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

	/**
	 * Handles the saver's result broadcasts. Each outcome acts only when the reported name equals
	 * savingFile, so results for any other name are ignored. It then clears savingFile and starts
	 * any load that startLoad deferred while that save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(extra.FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, so hasUnsavedChanges reads false
					// until the next status change; a cancel or error leaves it untouched, so a
					// later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// savingFile has to be cleared before startLoad runs; otherwise startLoad
					// would see the same name still saving, queue it again and return, and the
					// next line would then drop that queued load.
					savingFile = "";
					// Is there anything on the queue?
					if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
						startLoad(queuedSaveFile);
						queuedSaveFile	= "";
					}
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(extra.FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile	= "";
					// Is there anything on the queue?
					if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
						startLoad(queuedSaveFile);
						queuedSaveFile	= "";
					}
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(extra.FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// broadcastError puts an empty FILE extra, so listeners of this failure are
					// not told which file failed.
					broadcastError();
					savingFile	= "";
					// Is there anything on the queue?
					if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
						startLoad(queuedSaveFile);
						queuedSaveFile	= "";
					}
				}
			}
		}
	}

	/**
	 * Name of the cache file the current cacheMap belongs to, empty until setCurrentFile runs.
	 * SAVE_CACHE and LOAD_CACHE fall back to it, and every download is tagged with it.
	 */
	String currentFile	= "";
	/**
	 * Name of the save or load in flight, empty when none. Both are null until onCreate sets them
	 * to the empty string.
	 */
	private String savingFile, loadingFile;
	/**
	 * Number of download calls holding the foreground notification. releaseDownload lowers it and
	 * clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Millisecond wall-clock stamps. A change stamped after the last successful save means the map
	 * needs saving.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * URIs handed to the downloader that have not yet finished. The set is created lazily by
	 * addPending and set back to null once it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so maps registered here are reachable through getCache beyond this instance. It is
	 * created lazily as a ConcurrentHashMap keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * A load of a file that was being saved at the time it was asked for. Only one is kept; a
	 * later request for the file being saved replaces it.
	 */
	private String queuedSaveFile	= "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheInterface.StatusListener statusListener;

	/**
	 * Turns the map's delete results into DELETED or error broadcasts. Every map the service
	 * adopts gets this listener attached.
	 */
	private AudioCacheMap.DeleteListener mapListener    = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String fromUri, String path, boolean ok)
		{
			if (ok) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the instance is created with only the delete listener; onCreate attaches
	 * itemListener before any work is done.
	 */
	AudioCacheMap                          cacheMap           = new AudioCacheMap(mapListener);
	/**
	 * Each item status change stamps lastChangeTime, which is what makes hasUnsavedChanges true,
	 * then broadcasts the change and forwards it to the external listener when one is set.
	 */
	private AudioCacheInterface.StatusListener itemListener       = new AudioCacheInterface.StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.ItemStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcast;

	public AudioCacheService()
	{
		super();
	}

	/**
	 * A null cache removes the entry for the name, and a null or empty name is ignored. For
	 * example, registerCache("a", m) followed by registerCache("a", null) leaves getCache("a")
	 * returning null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cache != null) {
			cacheRegistry.put(filename, cache);
		} else {
			cacheRegistry.remove(filename);
		}
	}

	/**
	 * Reads the flag that markNotFound writes into the private preferences named after this
	 * class's simple name. The filename must be non-null; an empty name returns false without
	 * touching the preferences.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		if (filename.length()>0) {
			String prefsName = AudioCacheService.class.getSimpleName();
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Saves the current map under currentFile only when a status change is newer than the last
	 * successful save.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so the saver can fetch it with
	 * getCache. Asking to save a name that is already saving does nothing. savingFile is set
	 * before the start, so a startLoad of the same file made meanwhile is queued.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length()<=0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (filename.equals(savingFile)) {
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saveIntent.putExtra(extra.FILENAME, filename);
		savingFile	= filename;
		// On Android O and later, ContextCompat uses startForegroundService, and the started
		// service must then call startForeground promptly; on older versions it is a plain
		// startService.
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return null;
		}
		if (null != cacheRegistry) {
			return cacheRegistry.get(filename);
		}
		return null;
	}

	/**
	 * apply writes asynchronously; wasNotFound reads the value back under the same "notfound_"
	 * key.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename==null || filename.length()<=0) {
			return;
		}
		String prefsName = AudioCacheService.class.getSimpleName();
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Equal stamps count as saved. For example, a change at 1000 and a save at 900 give true; a
	 * SAVED reply stamped 1200 then gives false.
	 */
	private boolean hasUnsavedChanges()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Adopts the map registered under filename as the current map, folds the current map's items
	 * into it and re-registers it under currentFile. It then deletes that file, marks its name not
	 * found and drops its registry entry. Returns false for an empty name, for the current file's
	 * own name or when no map is registered; the loader receiver then sends no LOADED.
	 */
	private boolean mergeAndDelete(String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		if (filename.equals(currentFile)) {
			return false;
		}
		AudioCacheMap cache = getCache(filename);
		if (null == cache) {
			return false;
		}
		if (cache != null) {
			cache.deleteListener = this.mapListener;
			cache.statusListener = this.itemListener;
			// Merging is skipped when both references are the same object, since that map would be
			// merged into itself.
			if (cache != cacheMap && cacheMap != null) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
			registerCache(this.currentFile, cacheMap);
		}
		// getFileStreamPath resolves the name inside the app's private files directory. The delete
		// runs in a FileDeleteTask whose result is ignored, and markNotFound runs whatever that
		// outcome is.
		File file = getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if (file.exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onResult(boolean ok)
				{
					// result is ignored
				}
			});
			task.execute(path);
		}
		markNotFound(this, filename);
		registerCache(filename,null);
		return true;
	}

	/**
	 * Created once and reused, so progress updates in FileDownloaderReceiver rebuild the same
	 * notification. Its "audio_cache" channel id matches the channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
			                   .setCategory(NotificationCompat.CATEGORY_SERVICE)
			                   .setSmallIcon(android.R.drawable.stat_sys_download)
			                   .setTicker("")
			                   .setOnlyAlertOnce(true)
			                   .setOngoing(true)
			                   .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * All broadcast helpers send through LocalBroadcastManager, so only receivers in this app's
	 * process get them; each adds CATEGORY_DEFAULT, which receiver filters list.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUrl, String path)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FROM_URI, fromUrl);
		intent.putExtra(extra.TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUrl, String path)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FROM_URI, fromUrl);
		intent.putExtra(extra.TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUrl, String path)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FROM_URI, fromUrl);
		intent.putExtra(extra.TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no file or message is known.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILE, "");
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Carries the message together with the source URI in the FILE extra.
	 */
	final void broadcastErrorMessage(String fromUrl, String message)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.ERROR_MESSAGE, message);
		intent.putExtra(extra.FILE, fromUrl);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * The status goes out as its enum name, so receivers can rebuild it with valueOf; status must
	 * not be null.
	 */
	final void broadcastStatusChange(String fromUrl, CacheItem.ItemStatus status)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast.STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.STATUS, status.name());
		intent.putExtra(extra.FILE, fromUrl);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * When the count reaches zero, pending changes are saved and the foreground notification is
	 * removed. For example, with two downloads running, the first release leaves one and keeps the
	 * notification; the second saves if needed and calls stopForeground(true). The clamp keeps
	 * extra releases from making the count negative.
	 */
	private void releaseDownload()
	{
		this.activeDownloads--;
		if (this.activeDownloads <= 0) {
			this.activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * The set goes back to null when it empties, matching the null check in isPendingDownload.
	 */
	private void removePending(String fromUrl)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUrl);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Always saves the current map, under whatever name is given, even when that name differs from
	 * currentFile.
	 */
	final void saveFile(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * When no map is registered for the name, a fresh empty map replaces the current one, is
	 * registered under the name and the loader is asked to fill it. The previous map's items are
	 * not carried over on that path. Once LOADED arrives, the loader receiver calls this again and
	 * finds the registered map. When a map is found, it is adopted with both listeners attached
	 * and, if mergeFiles is set, receives the current map's items first.
	 */
	final void setCurrentFile(String filename, boolean mergeFiles)
	{
		AudioCacheMap cache = getCache(filename);
		if (null == cache) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = this.itemListener;
			registerCache(filename,cacheMap);
			startLoad(filename);
		} else {
			cache.deleteListener = this.mapListener;
			cache.statusListener = this.itemListener;
			if (mergeFiles) {

				if (cacheMap != null && cache != cacheMap) {
					cache.mergeFrom(cacheMap);
				}
			}
			cacheMap = cache;
		}
		// Set after the map swap, so currentFile always names the map now in cacheMap.
		currentFile = filename;
	}

	/**
	 * Starts the loader with a plain startService. loadingFile tracks a single load; starting
	 * another name overwrites it, and the loader receiver clears it.
	 */
	final void startLoad(String filename)
	{
		// Don't start a second load of the file that is already loading.
		if (filename == null || filename.length()<=0) {
			return;
		}
		if (filename.equals(loadingFile)) {
			return;
		}
		// A load of the file being saved waits for the save; the saver receiver starts it.
		if (filename.equals(savingFile)) {
			queuedSaveFile	= filename;
			return;
		}
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(extra.FILENAME, filename);
		// Marked before the start so a repeat request for the same file returns early.
		loadingFile	= filename;
		startService(loaderIntent);
		// A load that was queued earlier is now running, so the queue is cleared.
		if (filename.equals(queuedSaveFile)) {
			queuedSaveFile	= "";
		}
	}

	/**
	 * Returns the part after the last separator, trying '\' only when there is no '/'. For
	 * example, "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", a name with no separator comes
	 * back unchanged and null gives "".
	 */
	private static String baseName(String name)
	{
		if (name == null) {
			return "";
		}
		int separatorIndex = name.lastIndexOf('/');
		if (separatorIndex < 0) {
			separatorIndex = name.lastIndexOf('\\');
		}
		if (separatorIndex >= 0) {
			return name.substring(separatorIndex + 1);
		}
		return name;
	}

	final boolean isPendingDownload(String fromUrl)
	{
		if (pendingDownloads == null) {
			return false;
		}
		if (fromUrl == null) {
			return false;
		}
		return pendingDownloads.contains(fromUrl);
	}

	/**
	 * ArraySet ignores duplicates, so a URI added both by download and by the DOWNLOADING
	 * broadcast holds one entry.
	 */
	private void addPending(String fromUrl)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUrl);
	}

	/**
	 * Asks the updater to record a finished download in the map of another cache file. The
	 * downloader broadcast's extras, such as the autoplay flag and intent, are copied so the
	 * updater's SAVED reply can carry them back. Nothing is sent if the name, URI or path is
	 * empty.
	 */
	private void requestSetDownloaded(String filename, String uri,
	                                  String toPath, Intent downloadIntent)
	{
		if (filename == null || filename.isEmpty()) {
			return;
		}
		if (uri == null || uri.isEmpty()) {
			return;
		}
		if (toPath == null || toPath.isEmpty()) {
			return;
		}
		Intent intent = new Intent("com.dorlavio.terimerikahani.AudioCacheUpdater.action.SET_DOWNLOADED", null,
		                           getApplicationContext(), AudioCacheUpdater.class);
		if (downloadIntent != null) {
			intent.putExtras(downloadIntent.getExtras());
		}
		intent.putExtra("com.dorlavio.terimerikahani.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.dorlavio.terimerikahani.extra.KEY", uri);
		intent.putExtra("com.dorlavio.terimerikahani.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance, so callers use the public methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * localBroadcast must be set first, because receiver registration and every broadcast use it.
	 * On Android O and later the notification channel must exist before download calls
	 * startForeground with a builder on that channel.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcast	= LocalBroadcastManager.getInstance(this);
		NetworkChecker.setContext(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
			"audio_cache",
			getString(R.string.audio_manager_notification_channel),
			NotificationManager.IMPORTANCE_LOW);

			// A low-importance channel that stays silent, hidden on the lock screen and without a
			// badge suits a progress notification that updates often.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Create an audiocache with no file association
		if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
			cacheMap	= new AudioCacheMap(mapListener);
		}
		// Attaching itemListener here is what makes status changes mark the map as unsaved and
		// broadcast.
		cacheMap.statusListener	= this.itemListener;
		// Now, add receivers in
		if (downloaderReceiver == null)
		{
			IntentFilter eventFilter = new IntentFilter("com.dorlavio.terimerikahani.FileDownloader.broadcast.DOWNLOADED");
			eventFilter.addAction("com.dorlavio.terimerikahani.FileDownloader.broadcast.DOWNLOADING");
			eventFilter.addAction("com.dorlavio.terimerikahani.FileDownloader.broadcast.PROGRESS");
			eventFilter.addAction("com.dorlavio.terimerikahani.FileDownloader.broadcast.CANCELLED");
			eventFilter.addAction("com.dorlavio.terimerikahani.FileDownloader.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver)
			{
				localBroadcast.registerReceiver(downloaderReceiver, eventFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter eventFilter = new IntentFilter("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.SAVED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.CANCELLED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheSaver.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, eventFilter);
				// Starting at the empty string rather than null; no save result can match it until
				// startSaver sets a name.
				savingFile	= "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter eventFilter = new IntentFilter("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.LOADED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.CANCELLED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, eventFilter);
				// Same for loads: no load result matches until startLoad sets loadingFile.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter eventFilter = new IntentFilter("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.SAVED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.CANCELLED");
			eventFilter.addAction("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver, eventFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final saveIfChanged, so the result of that save
	 * reaches no receiver of this instance. The listeners are detached so a map left in the static
	 * registry no longer calls back into the destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap	= null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service with a null intent after
	 * killing it; this code expects a non-null intent with an action. START only brings the
	 * service up, which runs onCreate on first start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		int result = START_NOT_STICKY;

		String action = intent.getAction();
		if (action.equals(actions.START))
		{
			return result;
		}
		if (action.equals(actions.SAVE_CACHE))
		{
			String filename = intent.getStringExtra(extra.FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length()>0) {
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
			// successful save.
			boolean onlyIfChanged = intent.getBooleanExtra(extra.ONLY_IF_CHANGED,false);
			if (onlyIfChanged) {
				if (hasUnsavedChanges()) {
					saveFile(filename);
				}
			} else {
				saveFile(filename);
			}
		} else if (action.equals(actions.LOAD_CACHE))
		{
			String filename = intent.getStringExtra(extra.FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length()>0) {
					filename = currentFile;
				}
			}
			startLoad(filename);
		} else if (action.equals(actions.SET_ITEM))
		{
			String fromUri = intent.getStringExtra(extra.FROM_URI);
			String toPath = intent.getStringExtra(extra.TO_PATH);
			String status = intent.getStringExtra(extra.STATUS);
			if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
				if (toPath != null) {
					cacheMap.setPath(fromUri, toPath);
				}
				if (status != null) {
					// The status string must be an ItemStatus constant name; valueOf throws
					// IllegalArgumentException for anything else.
					cacheMap.setStatus(fromUri, CacheItem.ItemStatus.valueOf(status));
				}
			}
		} else if (action.equals(actions.DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(extra.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(extra.OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(extra.AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(extra.AUTOPLAY_INTENT);
			download(fromUri,overwrite,autoplay,autoplayIntent);
		} else if (action.equals(actions.DELETE))
		{
			String fromUri = intent.getStringExtra(extra.FROM_URI);
			deleteCachedFile(fromUri);
		}
		return result;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Holds one listener; each call replaces the previous one, and null clears it.
	 */
	public final void setStatusListener(AudioCacheInterface.StatusListener listener)
	{
		statusListener = listener;
	}

	/**
	 * This and the accessors below delegate to the current map and fall back to a neutral value
	 * when cacheMap is null, as it is after onDestroy.
	 */
	public final void setStatus(String fromUri, CacheItem.ItemStatus status)
	{
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setProgress(String fromUri, int total)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, total);
		}
	}

	public final void setComplete(String fromUri, boolean complete)
	{
		if (cacheMap != null) {
			cacheMap.setComplete(fromUri, complete);
		}
	}

	public final boolean hasItem(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final String getFilePath(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFile(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// IF PENDING LEAVE IT ALONE!
		if (isPendingDownload(fromUri)) {
			return true;
		}

		// Go to the foreground before anything else.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Each call that gets past the pending check raises activeDownloads by one, and
		// releaseDownload lowers it again. The foreground notification is posted before any
		// argument checks, so it is shown for every such call; the calls that start no download
		// below release it again before they return.
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap == null) {
			releaseDownload();
			return false;
		}

		if (fromUri == null || fromUri.length()<=0) {
			releaseDownload();
			return false;
		}

		// If the download is already there and we're not
		// looking to overwrite, check if we're done before
		// continuing!
		if (!overwrite && cacheMap.isCached(fromUri)) {
			// A cached entry whose file no longer exists falls through to a new download. For
			// example, after the user deletes the file, isCached stays true but f.exists() is
			// false, so the file is fetched again.
			String toPath	= cacheMap.getFilePath(fromUri);
			File f	= new File(toPath);
			if (f.exists())
			{
				cacheMap.setStatus(fromUri,CacheItem.ItemStatus.READY);
				Intent intent = new Intent();
				intent.setAction(broadcast.ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(extra.FROM_URI, fromUri);
				intent.putExtra(extra.TO_PATH, toPath);
				localBroadcast.sendBroadcast(intent);
				releaseDownload();
				return true;
			}
		}

		// ATTEMPT to see if there's
		// connectivity before committing!
		if (NetworkChecker.isConnected())
		{
			// The item is marked QUEUED before the downloader starts. The cache directory is
			// created first because the path from createFilePath sits inside it; the result of
			// mkdirs is ignored.
			cacheMap.setStatus(fromUri,CacheItem.ItemStatus.QUEUED);
			File dir	= new File(cacheMap.getDirectory());
			dir.mkdirs();
			String toPath	= cacheMap.createFilePath(fromUri);

			cacheMap.setPath(fromUri,toPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(extra.FROM_URI, fromUri);
			intent.putExtra(extra.TO_PATH, cacheMap.getFilePath(fromUri));
			intent.putExtra("com.dorlavio.terimerikahani.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(extra.AUTOPLAY, autoplay);
			// Tags the download with the file that is current now. If currentFile changes before
			// the result arrives, the receiver sees a different tag and routes the result through
			// the updater.
			intent.putExtra("com.dorlavio.terimerikahani.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.dorlavio.terimerikahani.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra(extra.AUTOPLAY_INTENT, autoplayIntent);
			}
			// The downloader is always told not to overwrite; the overwrite argument only decides
			// whether the cache check above is skipped.
			intent.putExtra(extra.OVERWRITE,false);

			ArrayList<String> unacceptables = new ArrayList<>();
			unacceptables.add("text/html");
			intent.putStringArrayListExtra("com.dorlavio.terimerikahani.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
			startService(intent);
			// The count taken at the top stays held until a DOWNLOADED, CANCELLED or ERROR result
			// for this URI, or the updater's reply, releases it.
			addPending(fromUri);
			return true;
		}
		releaseDownload();
		return false;
	}

	/**
	 * Acts only with network connectivity and a cached item. Returns true when a delete was
	 * started or the file was already gone. The delete finishes later in FileDeleteTask, whose
	 * callback marks the item incomplete and READY and broadcasts DELETED or an error.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (NetworkChecker.isConnected()) {
			if (cacheMap.isCached(fromUri)) {
				String path = cacheMap.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean ok)
							{
								if (ok) {
									cacheMap.setComplete(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
									                                         path));
								}
							}
						});

						task.execute(path);
						return true;
					} else {
						// file is gone, clear status
						cacheMap.setComplete(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * flagProcessing is true when a result is tagged with the current file; such results are
	 * applied even if the map lacks the URI. Results with any other tag, or none, are applied only
	 * when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.
				getStringExtra("com.dorlavio.terimerikahani.extra.AUDIO_CACHE_FILENAME");
			boolean flagProcessing = audioCacheFilename != null
						 && audioCacheFilename.equals(currentFile);
			if ("com.dorlavio.terimerikahani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(extra.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// The empty branch is deliberate: results tagged with the current file go on, and
				// the others stop here unless the URI is known.
				if (flagProcessing) {
				} else if (!cacheMap.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra(extra.TO_PATH);
				cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

				// Marks the URI as pending so the later finish, cancel or error releases a count.
				addPending(fromUri);
				broadcastDownloading(fromUri,toPath);
			}
			if ("com.dorlavio.terimerikahani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(extra.FROM_URI);
				if (fromUri == null || fromUri.length()<=0) {
					return;
				}
				boolean flagReleaseDownload = false;
				// A download for another named cache file is autoplayed and broadcast by the
				// updater's SAVED reply, so it is not done here as well.
				boolean flagUpdate = !flagProcessing && audioCacheFilename != null
						     && audioCacheFilename.length() > 0;

				String toPath = intent.getStringExtra(extra.TO_PATH);
				// Example: with currentFile "a" and a result tagged "b" for a known URI, the item
				// is marked complete and DOWNLOADED, autoplay and the broadcast are left to the
				// updater, a count is released if the URI was pending, and the updater is asked to
				// record it in "b". With the tag "a", autoplay and the DOWNLOADED broadcast happen
				// here.
				if (flagProcessing || cacheMap.hasItem(fromUri)) {
					cacheMap.setComplete(fromUri,true);
					cacheMap.setStatus(fromUri,CacheItem.ItemStatus.DOWNLOADED);
					boolean autoplay = intent.
						getBooleanExtra(extra.AUTOPLAY, false);
					if (autoplay && !flagUpdate) {
						PendingIntent autoplayIntent = intent.
							getParcelableExtra(extra.AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// Read before removePending, because removing the URI makes isPendingDownload
					// false.
					flagReleaseDownload = flagProcessing || isPendingDownload(fromUri);
					removePending(fromUri);
					if (!flagUpdate) {
						broadcastDownloaded(fromUri, toPath);
					}
					if (flagReleaseDownload) {
						releaseDownload();
					}
				}
				// Runs for every tag other than the current file. An empty or missing tag is
				// dropped by the checks in requestSetDownloaded.
				if (!flagProcessing) {
					requestSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
				}
			}
			if ("com.dorlavio.terimerikahani.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(extra.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				long progress = intent.getLongExtra("com.dorlavio.terimerikahani.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.dorlavio.terimerikahani.extra.TOTAL_BYTES", 0);
				if (flagProcessing) {
				} else if (!cacheMap.hasItem(fromUri)) {
					return;
				}
				String title	= "";
				String toPath = intent.getStringExtra(extra.TO_PATH);
				if (toPath != null) {
					// The notification shows just the file name of the target path.
					title = baseName(toPath);
				}
				Notification notification = getNotificationBuilder()
					.setContentText(title)
					.setProgress((int) total, (int) progress, false)
					.build();

				// Uses the same id as startForeground, so the foreground notification is updated
				// in place instead of a second one being posted.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.dorlavio.terimerikahani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(extra.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (flagProcessing) {
				} else if (!cacheMap.hasItem(fromUri)) {
					return;
				}
				// The status is always set; a count is released only when this service counted the
				// download.
				cacheMap.setStatus(fromUri,CacheItem.ItemStatus.CANCELLED);
				if (flagProcessing  || isPendingDownload(fromUri)) {
					removePending(fromUri);
					releaseDownload();
				}
			}
			if ("com.dorlavio.terimerikahani.FileDownloader.broadcast.ERROR".equals(action)) {
				// errors trigger errors immediately
				String fromUri = intent.getStringExtra(extra.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (flagProcessing) {
				} else if (!cacheMap.hasItem(fromUri)) {
					return;
				}
				cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
				String message = intent.getStringExtra(extra.ERROR_MESSAGE);
				if (message != null && message.length() > 0) {
					// When the downloader gave a message, it is forwarded without a FILE extra;
					// otherwise the generic error with an empty FILE is sent.
					Intent errorIntent = new Intent();
					errorIntent.setAction(broadcast.ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(extra.ERROR_MESSAGE, message);
					localBroadcast.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}
				if (flagProcessing || isPendingDownload(fromUri)) {
					removePending(fromUri);
					releaseDownload();
				}
			}
		}
	}

	/**
	 * Handles the loader's results. A result carrying MERGE_AND_DELETE goes through mergeAndDelete
	 * or markNotFound and leaves loadingFile alone. The others clear loadingFile only when the
	 * name matches it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(extra.FILENAME);
				if (filename==null || filename.length()<=0) {
					return;
				}
				boolean flagMerge = intent.getBooleanExtra(extra.MERGE_AND_DELETE,false);
				if (flagMerge) {
					// When the merge is refused, nothing is broadcast and the change stamp stays
					// as it was.
					if (mergeAndDelete(filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}

				// A LOADED result is applied only when it matches the current file; results for
				// other names are dropped, though they end that name's load.
				if (filename != null && filename.equals(currentFile)) {
					// setCurrentFile now finds the map registered for this name, adopts it and
					// merges in the current map's items when it is a different object.
					setCurrentFile(filename, true);
					if (filename.equals(queuedSaveFile)) {
						queuedSaveFile	= "";
					}
					// A completed load counts as a change, so the resulting map is saved on the
					// next saveIfChanged.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				} else if (filename.equals(loadingFile)) {
					loadingFile = "";
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(extra.FILENAME);
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(extra.FILENAME);
				boolean flagMerge = intent.getBooleanExtra(extra.MERGE_AND_DELETE,false);
				if (flagMerge) {
					// The name is recorded as not found, which wasNotFound reads back later.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						loadingFile = "";
						broadcastError();
					}
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(extra.FILENAME);
				boolean flagMerge = intent.getBooleanExtra(extra.MERGE_AND_DELETE,false);
				if (!flagMerge && filename != null && filename.equals(loadingFile)) {
					loadingFile = "";
					broadcastError();
				}
			}
		}
	}

	/**
	 * Handles the updater's replies to requestSetDownloaded. SAVED carries back the autoplay
	 * extras copied from the downloader's broadcast, so autoplay and DOWNLOADED for downloads
	 * tagged with other files happen here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.dorlavio.terimerikahani.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.dorlavio.terimerikahani.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(extra.AUTOPLAY, false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.
						getParcelableExtra(extra.AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ex) {
							// we just don't send it
						}
					}
				}
				// DOWNLOADED is broadcast either way; a count is released only when this service
				// still has the URI pending.
				if (isPendingDownload(uri)) {
					removePending(uri);
					broadcastDownloaded(uri,toPath);
					releaseDownload();
				} else {
					broadcastDownloaded(uri,toPath);
				}
			} else if ("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			    String uri = intent.getStringExtra("com.dorlavio.terimerikahani.extra.KEY");
			    if (uri!=null && uri.length()>0 && isPendingDownload(uri)) {
				    removePending(uri);
				    releaseDownload();
			    }
		    } else if ("com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
		    	String uri = intent.getStringExtra("com.dorlavio.terimerikahani.extra.KEY");
			    if (uri!=null && uri.length()>0 && isPendingDownload(uri)) {
				    removePending(uri);
				    releaseDownload();
			    }
		    }
	    }
	}

	/**
	 * Intent extra keys shared between this service, its callers and the broadcasts it sends.
	 */
	public interface extra
	{
		String FILENAME = "com.dorlavio.terimerikahani.extra.FILENAME";
		String FROM_URI = "com.dorlavio.terimerikahani.extra.FROM_URI";
		String OVERWRITE = "com.dorlavio.terimerikahani.extra.OVERWRITE";
		String AUTOPLAY = "com.dorlavio.terimerikahani.extra.AUTOPLAY";
		String AUTOPLAY_INTENT = "com.dorlavio.terimerikahani.extra.AUTOPLAY_INTENT";
		String TO_PATH = "com.dorlavio.terimerikahani.extra.TO_PATH";
		String STATUS = "com.dorlavio.terimerikahani.extra.STATUS";
		String FILE = "com.dorlavio.terimerikahani.extra.FILE";
		String ERROR_MESSAGE = "com.dorlavio.terimerikahani.extra.ERROR_MESSAGE";
		String MERGE_AND_DELETE = "com.dorlavio.terimerikahani.extra.MERGE_AND_DELETE";
		String ONLY_IF_CHANGED = "com.dorlavio.terimerikahani.extra.ONLY_IF_CHANGED";
	}

	/**
	 * Actions onStartCommand understands; any other action does nothing and returns
	 * START_NOT_STICKY.
	 */
	public interface actions
	{
		String START = "com.dorlavio.terimerikahani.AudioCache.action.START";
		String SAVE_CACHE = "com.dorlavio.terimerikahani.AudioCache.action.SAVE_CACHE";
		String LOAD_CACHE = "com.dorlavio.terimerikahani.AudioCache.action.LOAD_CACHE";
		String SET_ITEM = "com.dorlavio.terimerikahani.AudioCache.action.SET_ITEM";
		String DOWNLOAD = "com.dorlavio.terimerikahani.AudioCache.action.DOWNLOAD";
		String DELETE = "com.dorlavio.terimerikahani.AudioCache.action.DELETE";
	}

	/**
	 * Actions of the local broadcasts this service sends, distinct from the downloader, saver,
	 * loader and updater actions it listens for.
	 */
	public interface broadcast
	{
		String DOWNLOADING = "com.dorlavio.terimerikahani.AudioCache.broadcast.DOWNLOADING";
		String DOWNLOADED = "com.dorlavio.terimerikahani.AudioCache.broadcast.DOWNLOADED";
		String DELETED = "com.dorlavio.terimerikahani.AudioCache.broadcast.DELETED";
		String ALREADY_IN_CACHE = "com.dorlavio.terimerikahani.AudioCache.broadcast.ALREADY_IN_CACHE";
		String SAVED = "com.dorlavio.terimerikahani.AudioCache.broadcast.SAVED";
		String LOADED = "com.dorlavio.terimerikahani.AudioCache.broadcast.LOADED";
		String ERROR = "com.dorlavio.terimerikahani.AudioCache.broadcast.ERROR";
		String CANCELLED = "com.dorlavio.terimerikahani.AudioCache.broadcast.CANCELLED";
		String STATUS_CHANGE = "com.dorlavio.terimerikahani.AudioCache.broadcast.STATUS_CHANGE";
	}
}
