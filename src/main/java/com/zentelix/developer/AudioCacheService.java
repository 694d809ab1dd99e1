/*
 * Runs one cache map at a time for the cache file named by currentFilename, and hands loading,
 * saving, downloading and cross-file updates to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services, whose local broadcasts come back through four
 * inner receivers. Loads and saves are kept in step by name fields: loaderFilename and
 * saverFilename hold the file in progress, and a load asked for while that same file is saving
 * waits in queuedFilename. Downloads are counted in activeDownloads and tracked by URI in
 * pendingDownloads, and the service stays in the foreground until the count returns to zero, when
 * it saves if changed. Maps pass between this service and its helpers through the static cacheMaps
 * registry, keyed by file name, while status changes stamp lastChangeTime and are rebroadcast.
 * onCreate must run before anything broadcasts, because broadcastManager is set there.
 */
package com.zentelix.developer;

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
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Key of the cache file that currentCache belongs to. Downloads are tagged with it, and the
	 * receivers compare incoming file names against it to decide whether a broadcast concerns the
	 * current map.
	 */
	String currentFilename = "";
	private long lastSaveTime;
	/**
	 * Stamped when a saver starts and copied into lastSaveTime only on that saver's SAVED
	 * broadcast, all in System.currentTimeMillis() milliseconds like lastChangeTime.
	 */
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * Null until onCreate sets it to "" while registering the loader receiver. Because
	 * equals(null) is false, a null value never blocks a load.
	 */
	private String loaderFilename;
	private String saverFilename;
	/**
	 * Holds one load that was asked for while the same key was being saved. The saver receiver
	 * starts it once that save ends, whatever its outcome.
	 */
	private String queuedFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads this instance handed to FileDownloader that have not yet ended. It is
	 * clamped at zero whenever it drops that low.
	 */
	private int activeDownloads;
	/**
	 * Set to null whenever the last URI is removed, so null and empty mean the same thing.
	 * isPending and addPendingDownload both accept the null state.
	 */
	private Set<String> pendingDownloads;
	private CacheStore.StatusListener listener;
	/**
	 * Static, so it outlives any one service instance and is shared with the loader and saver,
	 * which are given only a key. It is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate. Every broadcast helper and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null map removes the entry for the key, and a null or empty key is ignored. For example,
	 * putCache("a", null) drops "a", while putCache("", m) does nothing.
	 */
	public static void putCache(String key, AudioCacheMap map)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(key, map);
				else
					cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Records a persistent true flag under "notfound_" plus the key in the private
	 * "AudioCacheService" preferences. apply() writes asynchronously, and nothing in this class
	 * ever clears the flag.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound and defaults to false when the key was never marked.
	 */
	static boolean isNotFound(Context context, String key)
	{
		boolean ret = false;
		if (key.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null)
			{
				ret = settings.getBoolean("notfound_" + key, false);
			}
		}
		return ret;
	}

	/**
	 * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
	 * after all of them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this instance, so clients reach the service
		// object directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * A change is unsaved when the last status change is newer than the last completed save.
	 * When SAVED arrives, lastSaveTime takes the time that save started, so a change made while it
	 * ran still counts as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves currentCache under currentFilename. startSaver ignores the request when
	 * currentFilename is still empty or when a save of that key is already running.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * A second save of the key already being saved is dropped. A save for a different key replaces
	 * saverFilename, so only the key of the latest save is matched by the saver receiver. The map
	 * is registered in cacheMaps before the saver starts, since the intent carries only the key.
	 */
	private void startSaver(String key, AudioCacheMap saveCache)
	{
		if (key != null && key.length() > 0 && saveCache != null && !key.equals(saverFilename))
		{
			Intent service = new Intent(this, AudioCacheSaver.class);
			putCache(key, saveCache);
			service.putExtra("com.zentelix.developer.extra.FILENAME", key);
			saverFilename = key;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, service);
		}
	}

	final void broadcastDownloaded(String sourceUri, String destPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.FROM_URI", sourceUri);
		intent.putExtra("com.zentelix.developer.extra.TO_PATH", destPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String sourceUri, String destPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.FROM_URI", sourceUri);
		intent.putExtra("com.zentelix.developer.extra.TO_PATH", destPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
	 * ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Here FILE carries the source URI and ERROR_MESSAGE carries the text. The downloader error
	 * path instead puts its message text in FILE, so listeners for ERROR must read both extras.
	 */
	final void broadcastErrorMessage(String sourceUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.zentelix.developer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentelix.developer.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.zentelix.developer.extra.FILE", sourceUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under any given key, which need not equal currentFilename.
	 */
	final void saveCache(String key)
	{
		startSaver(key, currentCache);
	}

	/**
	 * Returns null for a null or empty key, or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap ret = null;
		if (key != null && key.length() > 0 && cacheMaps != null)
			ret = cacheMaps.get(key);
		return ret;
	}

	/**
	 * For an unregistered key, a new empty map becomes current, is registered, and a load is
	 * started; the previous map's items are not carried over even if mergePrevious is true. For a
	 * registered key, that map is wired to this service's callback and listener, and absorbs the
	 * old current map only when mergePrevious is true and it is a different object. Example:
	 * switchCache("b", false) creates an empty map for "b". When LOADED for "b" later calls
	 * switchCache("b", true), whatever map is registered under "b" is used, and it is merged with
	 * the current one if the two differ.
	 */
	final void switchCache(String key, boolean mergePrevious)
	{
		AudioCacheMap newCache = getCache(key);
		if (newCache == null)
		{
			currentCache = new AudioCacheMap(deleteCallback);
			currentCache.statusListener = statusListener;
			putCache(key, currentCache);
			loadCache(key);
		}
		else
		{
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			if (mergePrevious && currentCache != null && newCache != currentCache)
			{
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFilename = key;
	}

	/**
	 * A load for the key already being loaded is skipped. A load for the key being saved is queued
	 * and starts once the save ends. loaderFilename is cleared by the loader's LOADED (current
	 * file), CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
	 */
	final void loadCache(String key)
	{
		// Queuing is checked first, so while "x" is being saved, loadCache("x") only records "x"
		// and no loader starts until the saver receiver calls back.
		if (key != null && key.length() > 0 && key.equals(saverFilename))
			queuedFilename = key;
		else if (key != null && key.length() > 0 && !key.equals(loaderFilename))
		{
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.zentelix.developer.extra.FILENAME", key);
			loaderFilename = key;
			startService(service);
			if (key.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * Only URIs added through addPendingDownload count as pending. A null URI is never pending.
	 */
	final boolean isPending(String sourceUri)
	{
		return pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri);
	}

	/**
	 * ArraySet ignores duplicates, so re-adding a URI already pending leaves the set as it was.
	 */
	private void addPendingDownload(String sourceUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(sourceUri);
	}

	/**
	 * Built once and reused. Progress updates change this same builder, so a later notification
	 * keeps the last progress bar unless it is reset; download() resets only the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Same as download with no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean startDownload(String sourceUri)
	{
		return download(sourceUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file present, or
	 * has just been handed to FileDownloader. Returns false when there is no current map, the URI
	 * is null or empty, or WifiChecker.canDownload() refuses. Example: a URI marked downloaded
	 * whose file was removed fails the exists() check, so it falls through to a fresh download
	 * under a newly allocated path.
	 */
	public final boolean download(final String sourceUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		boolean ret = false;
		if (isPending(sourceUri))
			ret = true;
		else
		{
			// Built before the checks so that startForeground below can use it. The builder's
			// content text is cleared here for a new download.
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			if (currentCache != null && sourceUri != null && sourceUri.length() > 0)
			{
				String destPath = null;
				// When overwrite is true, the existing file is never reused and a new download
				// always goes through the fetch branch.
				if (!overwrite && currentCache.isDownloaded(sourceUri))
				{
					destPath = currentCache.pathOf(sourceUri);
					if (new File(destPath).exists())
					{
						currentCache.setStatus(sourceUri, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction("com.zentelix.developer.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.zentelix.developer.extra.FROM_URI", sourceUri);
						intent.putExtra("com.zentelix.developer.extra.TO_PATH", destPath);
						broadcastManager.sendBroadcast(intent);
						ret = true;
					}
				}
				// Not in the cache yet (or the file went missing): fetch it
				if (!ret && WifiChecker.canDownload())
				{
					// Setting QUEUED fires the status listener, which stamps lastChangeTime and
					// broadcasts STATUS_CHANGE before the downloader starts.
					currentCache.setStatus(sourceUri, CacheItem.Status.QUEUED);
					File dir = new File(currentCache.getDirectory());
					dir.mkdirs();
					// The path is stored in the map before it is read back through pathOf, so the
					// TO_PATH extra matches what the map now records.
					destPath = currentCache.allocatePath(sourceUri);
					currentCache.setPath(sourceUri, destPath);
					Intent service = new Intent(this, FileDownloader.class);
					service.putExtra("com.zentelix.developer.extra.FROM_URI", sourceUri);
					service.putExtra("com.zentelix.developer.extra.TO_PATH", currentCache.pathOf(sourceUri));
					service.putExtra("com.zentelix.developer.extra.ACCEPT_HEADER", "audio/*");
					service.putExtra("com.zentelix.developer.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache file that was current when it started,
					// which lets the receiver route results that arrive after a switch to another
					// file.
					service.putExtra("com.zentelix.developer.extra.AUDIO_CACHE_FILENAME", currentFilename);
					service.putExtra("com.zentelix.developer.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null)
						service.putExtra("com.zentelix.developer.extra.AUTOPLAY_INTENT", pendingIntent);
					// The downloader always gets OVERWRITE false. The overwrite argument only
					// decides whether the cached-file check above is skipped.
					service.putExtra("com.zentelix.developer.extra.OVERWRITE", false);
					// A response of type text/html is listed as unacceptable, so an HTML page is
					// not taken as the audio file.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					service.putStringArrayListExtra("com.zentelix.developer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// Only a download handed to FileDownloader raises the counter and puts the
					// service in the foreground. Each count is released by the DOWNLOADED,
					// CANCELLED or ERROR broadcast that the download ends with.
					++activeDownloads;
					// Uses the same notification id that the PROGRESS handler later updates
					// through notificationManager.notify.
					startForeground(R.id.audio_download_notification, notification);
					startService(service);
					addPendingDownload(sourceUri);
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns true as soon as the map reports the item as downloaded, even though the file
	 * deletion itself finishes later and may fail. If the recorded file is already gone, only the
	 * flag and status are reset, and no DELETED broadcast is sent. Nothing happens when
	 * WifiChecker.canDownload() is false.
	 */
	public final boolean deleteItem(final String sourceUri)
	{
		boolean ret = false;
		if (currentCache != null && sourceUri != null && sourceUri.length() > 0)
		{
			if (WifiChecker.canDownload())
			{
				if (currentCache.isDownloaded(sourceUri))
				{
					ret = true;
					final String path = currentCache.pathOf(sourceUri);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (!file.exists())
						{
							currentCache.setFlag(sourceUri, false);
							currentCache.setStatus(sourceUri, CacheItem.Status.READY);
						}
						else
						{
							// The map is held here, as the cache may be switched or the service
							// destroyed before the delete ends.
							final AudioCacheMap cache = currentCache;
							FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener()
							{
								@Override
								public void onResult(boolean deleted)
								{
									if (deleted)
									{
										cache.setFlag(sourceUri, false);
										cache.setStatus(sourceUri, CacheItem.Status.READY);
										broadcastDeleted(sourceUri, path);
									}
									else
									{
										broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							// The outcome arrives through onResult, which sends DELETED on success
							// or an ERROR message that names the path.
							fileDeleter.execute(path);
						}
					}
				}
			}
		}
		return ret;
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (currentCache != null)
			currentCache.setStatus(key, status);
	}

	public final void setItemProgress(String key, int progress)
	{
		if (currentCache != null)
			currentCache.setProgress(key, progress);
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (currentCache != null)
			currentCache.setFlag(key, flag);
	}

	/**
	 * With no current map, for example after onDestroy, this returns CacheItem.empty() rather than
	 * null.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem ret = null;
		if (currentCache != null)
			ret = currentCache.getItem(key);
		else
			ret = CacheItem.empty();
		return ret;
	}

	public final boolean isCached(String key)
	{
		boolean ret = false;
		if (currentCache != null)
			ret = currentCache.hasItem(key);
		return ret;
	}

	public final boolean isDownloaded(String key)
	{
		boolean ret = false;
		if (currentCache != null)
			ret = currentCache.isDownloaded(key);
		return ret;
	}

	/**
	 * Returns "" only when there is no current map; otherwise it returns whatever the map's pathOf
	 * gives.
	 */
	public final String getFilePath(String key)
	{
		String ret = "";
		if (currentCache != null)
			ret = currentCache.pathOf(key);
		return ret;
	}

	/**
	 * Turns FileDownloader broadcasts into map updates, AudioCache broadcasts and changes to the
	 * download counter. A broadcast is handled for the current map when it is tagged with
	 * currentFilename or when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.zentelix.developer.extra.AUDIO_CACHE_FILENAME");
			// False when the download was tagged with another cache file, or with none, for
			// example when the cache was switched while it ran.
			boolean fromCurrentCache = filename != null && filename.equals(currentFilename);

			if ("com.zentelix.developer.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (fromCurrentCache || currentCache.hasItem(sourceUri))
					{
						String destPath = intent.getStringExtra("com.zentelix.developer.extra.TO_PATH");
						currentCache.setStatus(sourceUri, CacheItem.Status.DOWNLOADING);
						// Marks the URI as pending so that its later end broadcast passes
						// isPending. It does not raise activeDownloads.
						addPendingDownload(sourceUri);
						Intent newIntent = new Intent();
						newIntent.setAction("com.zentelix.developer.AudioCache.broadcast.DOWNLOADING");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.zentelix.developer.extra.FROM_URI", sourceUri);
						newIntent.putExtra("com.zentelix.developer.extra.TO_PATH", destPath);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			if ("com.zentelix.developer.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (fromCurrentCache || currentCache.hasItem(sourceUri))
					{
						String destPath = intent.getStringExtra("com.zentelix.developer.extra.TO_PATH");
						currentCache.setFlag(sourceUri, true);
						currentCache.setStatus(sourceUri, CacheItem.Status.DOWNLOADED);
						// The PendingIntent is fired only when the original request asked for
						// autoplay. CanceledException, raised when its target is gone, is ignored.
						if (intent.getBooleanExtra("com.zentelix.developer.extra.AUTOPLAY", false))
						{
							PendingIntent pi = intent.getParcelableExtra("com.zentelix.developer.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Checked before the URI is removed from pendingDownloads below;
						// afterwards isPending would always be false.
						boolean canDecrement = fromCurrentCache || isPending(sourceUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(sourceUri, destPath);
						if (canDecrement)
						{
							--activeDownloads;
							// At zero, the count is clamped, pending changes are saved, and
							// stopForeground(true) removes the download notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above has already updated the current map, so a
					// file tagged with another cache file is also recorded in that file through
					// AudioCacheUpdater.
					if (!fromCurrentCache)
					{
						// Downloaded for another cache file: let the updater record it there
						String destPath = intent.getStringExtra("com.zentelix.developer.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && sourceUri != null && !sourceUri.isEmpty() && destPath != null && !destPath.isEmpty())
						{
							Intent service = new Intent("com.zentelix.developer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								service.putExtras(intent.getExtras());
							service.putExtra("com.zentelix.developer.extra.AUDIO_CACHE_FILENAME", filename);
							service.putExtra("com.zentelix.developer.extra.KEY", sourceUri);
							service.putExtra("com.zentelix.developer.extra.PATH", destPath);
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			}
			else if ("com.zentelix.developer.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (fromCurrentCache || currentCache.hasItem(sourceUri))
					{
						long progress = intent.getLongExtra("com.zentelix.developer.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.zentelix.developer.extra.TOTAL_BYTES", 0);
						String destPath = intent.getStringExtra("com.zentelix.developer.extra.TO_PATH");
						String title = "";
						if (destPath != null)
						{
							// Keeps only the file name for the notification text. For example,
							// "/data/a/song.mp3" gives "song.mp3", and the backslash is searched
							// only when there is no '/'.
							int pos = destPath.lastIndexOf('/');
							if (pos < 0)
								pos = destPath.lastIndexOf('\\');
							if (pos >= 0)
								destPath = destPath.substring(pos + 1);
							title = destPath;
						}
						Notification notification = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int) total, (int) progress, false)
							.build();
						// Replaces the foreground notification in place, since it shares the same
						// id.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.zentelix.developer.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (fromCurrentCache || currentCache.hasItem(sourceUri))
					{
						currentCache.setStatus(sourceUri, CacheItem.Status.CANCELLED);
						if (fromCurrentCache || isPending(sourceUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(sourceUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							// Released only when the download came from this cache file or was
							// pending here, matching the increment in download().
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.zentelix.developer.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (fromCurrentCache || currentCache.hasItem(sourceUri))
					{
						currentCache.setStatus(sourceUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.zentelix.developer.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// The message text goes in the FILE extra here, not in ERROR_MESSAGE.
							Intent newIntent = new Intent();
							newIntent.setAction("com.zentelix.developer.AudioCache.broadcast.ERROR");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra("com.zentelix.developer.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(newIntent);
						}
						else
							broadcastError();
						if (fromCurrentCache || isPending(sourceUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(sourceUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only end broadcasts for the key in saverFilename are handled. Every end state clears
	 * saverFilename and starts any queued load, but only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zentelix.developer.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				if (key != null && key.equals(saverFilename))
				{
					lastSaveTime = saveStartTime;
					Intent newIntent = new Intent();
					newIntent.setAction("com.zentelix.developer.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.zentelix.developer.extra.FILENAME", key);
					broadcastManager.sendBroadcast(newIntent);
					// saverFilename must be cleared before loadCache runs; otherwise a queued load
					// of the same key would just be queued again.
					saverFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.zentelix.developer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				if (key != null && key.equals(saverFilename))
				{
					broadcastCancelled(key);
					saverFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.zentelix.developer.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				if (key != null && key.equals(saverFilename))
				{
					broadcastError();
					saverFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles the loader's results. A MERGE_AND_DELETE result folds a different cache file into
	 * the current map; any other result applies only when it is for the current file or the file
	 * in loaderFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zentelix.developer.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				if (key != null && key.length() > 0)
				{
					// Example: with "main" current, a LOADED broadcast for "old" with
					// MERGE_AND_DELETE takes the registered "old" map, merges the current items
					// into it, and makes it current under "main". The "old" file is then deleted,
					// "old" is marked not found, and its registry entry is dropped.
					if (intent.getBooleanExtra("com.zentelix.developer.extra.MERGE_AND_DELETE", false))
					{
						boolean ok = false;
						if (key != null && key.length() > 0 && !key.equals(currentFilename))
						{
							AudioCacheMap map = getCache(key);
							if (map != null)
							{
								ok = true;
								if (map != null)
								{
									map.deleteCallback = deleteCallback;
									map.statusListener = statusListener;
									if (map != currentCache && currentCache != null)
									{
										map.mergeFrom(currentCache);
									}
									currentCache = map;
									// Registers the merged map under the current file name, so a
									// later save or getCache(currentFilename) finds it.
									putCache(currentFilename, currentCache);
								}
								File file = AudioCacheService.this.getFileStreamPath(key);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The deletion result is ignored. The file is marked not found
									// below either way.
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener()
									{
										@Override
										public void onResult(boolean deleted)
										{
										}
									});
									fileDeleter.execute(path);
								}
								markNotFound(AudioCacheService.this, key);
								if (key != null && key.length() > 0 && cacheMaps != null)
									cacheMaps.remove(key);
							}
						}
						if (ok)
						{
							// The merged map exists only in memory, so the change stamp makes
							// hasUnsavedChanges true and the next saveIfChanged writes it out
							// under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					}
					else if (key.equals(currentFilename))
					{
						// Merges any items added while the load ran into the loaded map, as
						// described on switchCache.
						switchCache(key, true);
						if (key.equals(queuedFilename))
							queuedFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);
						loaderFilename = "";
					}
				}
			}
			else if ("com.zentelix.developer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				if (key != null && key.equals(loaderFilename))
				{
					broadcastCancelled(key);
					loaderFilename = "";
				}
			}
			else if ("com.zentelix.developer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.zentelix.developer.extra.MERGE_AND_DELETE", false);
				// For a merge source that does not exist, the key is only marked not found. No
				// error is broadcast and loaderFilename is left unchanged.
				if (deleteFile)
				{
					markNotFound(AudioCacheService.this, key);
				}
				else if (key != null && key.equals(loaderFilename))
				{
					broadcastError();
					loaderFilename = "";
				}
			}
			else if ("com.zentelix.developer.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.zentelix.developer.extra.MERGE_AND_DELETE", false);
				// Errors for a merge source are ignored. Only a failed load of the file in
				// loaderFilename is reported.
				if (!deleteFile && key != null && key.equals(loaderFilename))
				{
					broadcastError();
					loaderFilename = "";
				}
			}
		}
	}

	/**
	 * Given to every map wired to this service, so deletions performed by the map itself end in
	 * the same DELETED or ERROR broadcasts that deleteItem sends.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleted(String sourceUri, String destPath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(sourceUri, destPath);
			}
			else
			{
				broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, destPath));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteCallback above is already set when this
	 * map is built. Moving this line above deleteCallback would hand the map a null callback.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

	/**
	 * Each status change, from any map wired to this listener, stamps lastChangeTime;
	 * hasUnsavedChanges depends on that stamp. The change is then broadcast as STATUS_CHANGE and
	 * passed on to listener when one is set.
	 */
	private CacheStore.StatusListener statusListener = new CacheStore.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.zentelix.developer.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zentelix.developer.extra.STATUS", status.name());
			intent.putExtra("com.zentelix.developer.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * The channel id "audio_cache" must match the id the notification builder uses. The
	 * field-initialized map gets its status listener here, and each receiver is registered only if
	 * it is not already set.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map, or the shared EMPTY map, so that the status listener set below
		// is never attached to the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(deleteCallback);
		}
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zentelix.developer.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zentelix.developer.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zentelix.developer.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zentelix.developer.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zentelix.developer.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zentelix.developer.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zentelix.developer.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zentelix.developer.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				saverFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zentelix.developer.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zentelix.developer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.zentelix.developer.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zentelix.developer.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zentelix.developer.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.zentelix.developer.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.zentelix.developer.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so the save started below ends without this instance
	 * hearing about it. saverFilename is cleared before that save, so a save of the same key
	 * already in flight cannot block it. The map stays in the static registry, so its listener and
	 * callback are detached to stop it from calling into this destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * START_NOT_STICKY means Android does not recreate the service after killing it. START only
	 * brings the service up, and SET_ITEM does nothing. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentFilename when no file name is given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret = START_NOT_STICKY;
		String action = intent.getAction();
		if (action.equals("com.zentelix.developer.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.zentelix.developer.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// Example: with ONLY_IF_CHANGED true and lastChangeTime no newer than lastSaveTime,
			// nothing is saved. Without that extra, the save always runs.
			if (!intent.getBooleanExtra("com.zentelix.developer.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.zentelix.developer.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals("com.zentelix.developer.AudioCache.action.SET_ITEM"))
		{
			;
		}
		else if (action.equals("com.zentelix.developer.AudioCache.action.DOWNLOAD"))
		{
			String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zentelix.developer.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zentelix.developer.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.zentelix.developer.extra.AUTOPLAY_INTENT");
			download(sourceUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.zentelix.developer.AudioCache.action.DELETE"))
		{
			String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.FROM_URI");
			deleteItem(sourceUri);
		}
		return ret;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Handles the end of updates started for downloads that were tagged with another cache file.
	 * SAVED always announces DOWNLOADED, while every end state releases a download count only for
	 * a URI still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zentelix.developer.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					String destPath = intent.getStringExtra("com.zentelix.developer.extra.PATH");
					if (intent.getBooleanExtra("com.zentelix.developer.extra.AUTOPLAY", false))
					{
						PendingIntent pi = intent.getParcelableExtra("com.zentelix.developer.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// The URI is still pending only if no DOWNLOADED broadcast for it has already
					// removed it, so each download is counted down only once.
					if (isPending(sourceUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(sourceUri, destPath);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(sourceUri, destPath);
					}
				}
			}
			else if ("com.zentelix.developer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isPending(sourceUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.zentelix.developer.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.zentelix.developer.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isPending(sourceUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
