package com.mivevo.lagumaskmasterwallpaperoffline;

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

import com.mivevo.lagumaskmasterwallpaperoffline.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
// This service keeps track of the audio cache and takes care of saving and loading it.
//
// It also talks to several helper services that manage different aspects of the audio cache.
// Most importantly the FileDownloader that downloads the individual audio files to the
// device's file system.
//
public class AudioCacheService extends Service implements AudioCacheApi
{
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingTime;

	private Set<String> pendingDownloads;

	private int activeDownloads;

	/**
	 * Shared by every instance of this service and keyed by cache filename. The saver and the
	 * merge step look up maps here through getCache, so a map must be stored with putCache before
	 * those steps run.
	 */
	private static Map<String, AudioCacheMap> caches;

	private AudioCacheApi.StatusListener statusListener;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);

	}

	// When this service is created we will set up the notification channel, the cache map
	// and all the receivers necessary.
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Starting with API level 26 notifications need to be assigned to a specific channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The data structure that keeps track of the cache entries.
		// An already instantiated cache map is kept in use.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusChangeListener;

		// If the receiver for the file downloader is not yet initialized do that now.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// If the receiver for the audiocache saver is not yet initialized do that now.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		// If the receiver for the audiocache loader is not yet initialized do that now.
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// If the receiver for the audiocacheupdater is not yet initialized do that now.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	// When the service gets destroyed, save the cache and clean up.
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// If we have an unsaved cache when this service is destroyed we will try to save it.
		saveCurrent();

		// The listeners are detached because the map may still be held in the static caches after
		// this service is gone.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}

	// The method that receives and processes all the commands while the service is running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
			// If no filename is given, the current cache file is used. If both are empty, saveFile
			// does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a cache that has not changed since the last confirmed save
			// is not written.
			if (!onlyIfChanged || hasChanged())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

			load(filename);
		}
		else if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
			delete(url);
		}

		// The service is not restarted by the system after it is killed, and pending commands are
		// lost.
		return START_NOT_STICKY;
	}

	// This method will build and return the notification to use for the notification that the service
	// will send to the status area while it is running audio cache operations in the background.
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
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Add a new file to the list of files that we know that this service is waiting for.
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
		{
			// Created lazily. It is set back to null whenever it becomes empty.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	// The local broadcast manager used for all broadcasts of this service.
	LocalBroadcastManager localBroadcastManager;

	final void broadcastDownloaded(String uri, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", uri);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// DOWNLOADING
	final void broadcastDownloading(String uri, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", uri);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// DELETED
	final void broadcastDeleted(String uri, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", uri);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// This listener will get called by the cache map when it has tried to delete a cached file.
	private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener()
	{
		@Override
		public final void onDeleted(String uri, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(uri, path);
			}
			else
			{
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The cache map currently in use.
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	// Sets the progress for the cached entry with the given ID.
	public final void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(uri, progress);
		}
	}

	// This method will store the given state in the cache item for the given item entry.
	public final void setStatus(String uri, CacheItemState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(uri, state);
		}
	}

	// This method will mark the cache item for the given item entry as available or not.
	public final void setAvailable(String uri, boolean available)
	{
		if (cacheMap != null)
		{
			cacheMap.setAvailable(uri, available);
		}
	}

	// This method will return the cache item for the given item entry.
	public final CacheItem getItem(String uri)
	{
		// Without a cache map, this returns an empty item rather than null.
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	// Returns true if the cache has the given item entry memorized, even if it is not
	// marked available right now. This method does not actually make sure that the file exists.
	public final boolean isCached(String uri)
	{
		return cacheMap != null ? (cacheMap.contains(uri)) : false;
	}

	// Returns true if the given item entry is stored in the cache and marked available. Does NOT
	// make sure that the file actually exists.
	public final boolean isAvailable(String uri)
	{
		return cacheMap != null ? (cacheMap.isAvailable(uri)) : false;
	}

	// Returns the full path to the file available for the given item entry.
	public final String getPath(String uri)
	{
		// Without a cache map, this returns an empty path.
		return cacheMap != null ? (cacheMap.getPath(uri)) : "";
	}

	// This method will start the process to save the current cache map under the given filename
	// in another service.
	final void saveFile(String filename)
	{
		saveCache(filename, cacheMap);
	}

	// This method will call the saver service and ask it to start saving all entries for the given filename.
	private void saveCache(String filename, AudioCacheMap cacheMap)
	{
		// A save is skipped while the same filename is still being saved. savingFilename is
		// cleared only by the saver's SAVED, CANCELLED or ERROR broadcast.
		if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFilename)) return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);

		// Let's make sure that the saver has a reference to the latest cache map to save.
		putCache(filename, cacheMap);

		saverIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", filename);
		savingFilename = filename;
		savingTime = System.currentTimeMillis();
		// Started as a foreground service so the save can run while the app is in the background
		// on API 26 and later.
		ContextCompat.startForegroundService(this, saverIntent);
	}

	// This method will call the loader service and ask it to start loading all entries for the given filename.
	final void load(String filename)
	{
		// A second load of a filename that is still loading is ignored until the loader reports
		// back.
		if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", filename);
		loadingFilename = filename;

		startService(loaderIntent);

		// A load that was queued for this filename is now under way, so the queue is cleared.
		if (filename.equals(queuedFilename))
		{
			queuedFilename = "";
		}
	}

	// This method will return the cache map stored for the given filename.
	public final static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && caches != null)
		{
			return caches.get(filename);
		}
		return null;
	}

	// This method will store the given cache map for the given filename, or remove it if the map is null.
	public final static void putCache(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null)
			{
				if (cacheMap != null)
				{
					caches.put(filename, cacheMap);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}

	// Marks the cache file with the given name as not found.
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Flags are stored per cache file under "notfound_" plus the name. They are only ever
			// set to true here and are never cleared.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Returns true if the cache file with the given name was marked as not found.
	static boolean isNotFound(Context context, String filename)
	{
		boolean isNotFound = false;
		// An empty filename always counts as found.
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				isNotFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return isNotFound;
	}

	// Download the given item into the cache.
	public final boolean downloadFile(String uri)
	{
		// Downloads without overwrite or autoplay.
		return download(uri, false, false, null);
	}

	// This method will start the process to download the given URI if it is not already locally available as a file.
	// If overwrite is true the URI will be downloaded again even if it already seems to be available in the local cache system.
	// If autoPlay is true the given autoplay intent is sent once the download has finished.
	public final boolean download(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A URI that is already pending returns at once. It does not raise activeDownloads a
		// second time or restart the foreground notification, so a repeated request cannot leave
		// the counter one too high.
		if (isPending(sourceUrl)) return true;

		Notification notification = getNotificationBuilder()
		.setContentText("")
		.build();

		// The counter is raised and the service is put in the foreground before any cache or
		// storage check; a call that then starts no download lowers it again before it returns.
		++activeDownloads;
		// The same notification id is used here and by the progress updates, so progress updates
		// replace this notification rather than adding new ones.
		startForeground(R.id.audio_download_notification, notification);

		// A null or empty URL, or a missing cache map, falls through and returns false.
		if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
		{
			// If we shouldn't overwrite the old one and we do have a copy available,
			// then that copy will be just fine so bail out here.
			if (!overwrite && cacheMap.isAvailable(sourceUrl))
			{
				String filePath = cacheMap.getPath(sourceUrl);
				File file = new File(filePath);
				if (file.exists())
				{
					// The entry is set to READY and ALREADY_IN_CACHE is broadcast, so listeners
					// get an answer without a download.
					cacheMap.setStatus(sourceUrl, CacheItemState.READY);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", sourceUrl);
					localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(localIntent);
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
					return true;
				}
			}

			// Start the download now if the storage can be accessed.
			if (Storage.isAccessible())
			{
				cacheMap.setStatus(sourceUrl, CacheItemState.QUEUED);

				File savePathDir = new File(cacheMap.getDirectory());
				// The cache directory is created before the path is chosen, so the downloader can
				// write the file directly.
				savePathDir.mkdirs();

				// The target path is stored in the entry before the hand-over. The downloader then
				// receives it read back from the map, so the map and the downloader always agree
				// on where the file goes.
				String toPath = cacheMap.createPath(sourceUrl);
				cacheMap.setPath(sourceUrl, toPath);

				// Hand the download over to the file downloader service.
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", sourceUrl);
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", cacheMap.getPath(sourceUrl));
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", autoPlay);
				// The current cache filename is sent along and comes back in the downloader's
				// broadcasts. FileDownloaderReceiver uses it to tell whether a result belongs to
				// the active cache map.
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoPlayIntent != null)
				{
					downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}

				// The overwrite decision has already been made above, so the downloader is always
				// told not to overwrite.
				downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.OVERWRITE", false);
				// HTML responses are not accepted as audio downloads.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				// The URI is marked pending only after the downloader has been started. Later
				// requests for the same URI stop at the isPending check.
				addPending(sourceUrl);
				return true;
			}
		}
		// Returns true when a download was started or a usable copy already exists, and false
		// otherwise.
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
		return false;
	}

	// Delete the given entry's file from disk and mark the entry as not available.
	public final boolean delete(String uri)
	{
		// Only entries marked available are deleted. Anything else returns false.
		if (cacheMap != null && uri != null && uri.length() > 0 && Storage.isAccessible() && cacheMap.isAvailable(uri))
		{
			String path = cacheMap.getPath(uri);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					// Let's try to delete the file
					// and then update the entry as well.
					new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener()
					{
						@Override
						public final void onFileDeleted(boolean success)
						{
							// Only update the entry if the file was deleted.
							if (success)
							{
								cacheMap.setAvailable(uri, false);
								cacheMap.setStatus(uri, CacheItemState.READY);
								broadcastDeleted(uri, path);
							}
							else
							{
								broadcastError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// The file is already gone, so just update the entry.
					cacheMap.setAvailable(uri, false);
					// The entry stays in the map with status READY and is only marked not
					// available.
					cacheMap.setStatus(uri, CacheItemState.READY);
				}
			}
			// True means a delete was started or the entry was cleared, not that the file is
			// already gone.
			return true;
		}
		return false;
	}

	final void broadcastError(String uri, String error)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ERROR_MESSAGE", error);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastEmptyError()
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// This listener will get called by the cache map whenever the status of an entry has changed.
	private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheItemState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent localIntent = new Intent();
			localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.STATUS", state.name());
			localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(localIntent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(uri, state);
			}
		}
	};

	// This method will make the cache map for the given filename the current one, creating
	// and loading it if it is not known yet.
	final void setCurrent(String filename, boolean publish)
	{
		AudioCacheMap storedMap = getCache(filename);
		if (storedMap == null)
		{
			// If the filename is not known yet, a fresh map is made current and stored, and then
			// filled from disk by the loader.
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusChangeListener;
			putCache(filename, cacheMap);
			load(filename);
		}
		else
		{
			storedMap.deleteListener = deleteListener;
			storedMap.statusListener = statusChangeListener;
			// When publish is set, entries from the map that was in use are merged into the stored
			// one before it replaces it. This keeps downloads made while loading.
			if (publish && cacheMap != null && storedMap != cacheMap)
			{
				storedMap.merge(cacheMap);
			}
			cacheMap = storedMap;
		}
		// currentFilename is changed last. Broadcasts tagged with the new name then count as
		// current only once the map has been swapped.
		currentFilename = filename;
	}

	// Detaches this service from the cache map stored for the given filename, which stays stored
	// until its save has read it.
	final void closeCacheFile(String filename)
	{
		AudioCacheMap map = getCache(filename);
		if (map != null)
		{
			map.statusListener = null;
			map.deleteListener = null;
		}
	}

	// Saves the current cache if it has changed since the last save.
	private void saveCurrent()
	{
		if (hasChanged())
		{
			saveCache(currentFilename, cacheMap);
		}
	}

	// returns true if the cache is currently dirty (not saved.)
	private boolean hasChanged()
	{
		// Both values are wall-clock milliseconds. lastSaveTime is set only when the saver reports
		// SAVED, so the cache counts as changed until then, and it holds the time that save
		// started, so changes made while it ran still count.
		return lastChangeTime > lastSaveTime;
	}

	// The listener that gets called with the progress and result of a file download.
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fromUri;
			String toPath;

			// If this message is for the active cache map we should update it. Otherwise we should
			// let the audio cache updater take care of what needs to happen.
			String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUDIO_CACHE_FILENAME");
			// True only when the broadcast carries exactly the filename of the current cache. A
			// null filename never counts as current.
			boolean thisIsCurrent = filename != null && filename.equals(currentFilename);

			if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				// A result for another cache file is still applied if the current map already has
				// an entry for that URI.
				if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent || cacheMap.contains(fromUri)))
				{
					toPath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItemState.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisIsCurrent || cacheMap.contains(fromUri))
					{
						toPath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH");

						cacheMap.setAvailable(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItemState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Do nothing.
								}
							}
						}

						// When shall we decrement the download counter? If this file is for the current
						// cache map we should decrement the number of downloads left when we get a message
						// for that filename. If the current cache map is for a different filename then
						// we will need to decrement these download messages only if it is already in the
						// list of pendingDownloads.
						boolean countDownloads = thisIsCurrent || isPending(fromUri);

						// Remove this URI from the list of pendingDownloads.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								// An empty set is dropped to null, so isPending and addPending
								// treat "no pending downloads" the same way each time.
								pendingDownloads = null;
							}
						}

						// Broadcast the new download.
						broadcastDownloaded(fromUri, toPath);

						// Is this message for a download we would want to count?
						if (countDownloads)
						{
							--activeDownloads;
							// The counter is clamped at zero so that extra result broadcasts
							// cannot push it negative. When the last download ends, the cache is
							// saved if it changed and the foreground notification is removed.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download that was tagged with another cache file is handed to the
					// AudioCacheUpdater, which records it in that file. All of the original
					// extras, including the autoplay ones, are copied so the updater's SAVED
					// broadcast can act on them.
					if (!thisIsCurrent)
					{
						toPath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							Intent updateIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent || cacheMap.contains(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TOTAL_BYTES", 0);
					// Only the file name part of the path is shown in the notification.
					toPath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH");
					if (toPath != null)
					{
						// Only the last path segment is shown. For example, "/data/cache/song.mp3"
						// becomes "song.mp3". A backslash is tried only when no slash is found.
						int pathIndex = toPath.lastIndexOf('/');
						if (pathIndex < 0) pathIndex = toPath.lastIndexOf('\\');
						if (pathIndex >= 0) toPath = toPath.substring(pathIndex + 1);
					}
					if (toPath == null) toPath = "";

					Notification notification = getNotificationBuilder()
					.setContentText(toPath)
					.setProgress((int) totalBytes, (int) progressBytes, false)
					.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent || cacheMap.contains(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItemState.CANCELLED);

					// The counter is only lowered for results this service is counting, which
					// means the current cache or a pending URI. This matches the rule used for
					// DOWNLOADED.
					if (thisIsCurrent || isPending(fromUri))
					{
						// Remove this URI from the list of pendingDownloads.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent || cacheMap.contains(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItemState.ERROR);

					String error = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ERROR_MESSAGE", error);
						localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						broadcastEmptyError();
					}

					if (thisIsCurrent || isPending(fromUri))
					{
						// Remove this URI from the list of pendingDownloads.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// The listener that gets called when the audio cache saver has saved, cancelled or failed.
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				// Results for any filename other than the one being saved are ignored.
				if (filename != null && (filename.equals(savingFilename)))
				{
					lastSaveTime = savingTime;

					Intent localIntent = new Intent();
					localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localIntent);

					savingFilename = "";

					// Do we have a queued file to load? If so we should do that now.
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// A load that was queued behind this save starts as soon as the save ends,
						// whether it succeeded, was cancelled or failed.
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				if (filename != null && (filename.equals(savingFilename)))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					// Do we have a queued file to load? If so we should do that now.
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				if (filename != null && (filename.equals(savingFilename)))
				{
					broadcastEmptyError();
					savingFilename = "";

					// Do we have a queued file to load? If so we should do that now.
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	final void broadcastLoaded(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// The listener that gets called when the audio cache loader has loaded, cancelled, not found or failed.
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Are we only loading this file so we can merge it into the current cache map?
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// The merged file is treated as a change, so the next saveCurrent writes
						// the combined map.
						if (this.merge(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load result is applied if its filename is still the current one, or if
						// there is no current one yet. A result for a file the service has since
						// moved away from is not applied, but its load has ended.
						if (filename.equals(currentFilename) || currentFilename == null || currentFilename.length() == 0)
						{
							setCurrent(filename, true);
							if (filename.equals(queuedFilename))
							{
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename))
						{
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				if (filename != null && (filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				// Are we only loading this file so we can merge it into the current cache map?
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A merge file that cannot be found is flagged, so it is not asked for again.
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && (filename.equals(loadingFilename)))
					{
						broadcastEmptyError();
						loadingFilename = "";
					}
				}
			}
			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME");
				// Are we only loading this file so we can merge it into the current cache map?
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.MERGE_AND_DELETE", false);
				// Errors while loading a merge file are not reported, and loadingFilename is left
				// as it is.
				if (!mergeAndDelete)
				{
					if (filename != null && (filename.equals(loadingFilename)))
					{
						broadcastEmptyError();
						loadingFilename = "";
					}
				}
			}
		}

		// Merges the loaded cache map for the given filename with the current one, makes it the current
		// one and deletes the loaded file. Returns true if there was a cache map to merge.
		private boolean merge(String filename)
		{
			AudioCacheMap localCache = null;

			// A file is never merged into itself, so the current filename always returns false.
			if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
			{
				localCache = AudioCacheService.getCache(filename);
				if (localCache != null)
				{
					localCache.deleteListener = deleteListener;
					localCache.statusListener = statusChangeListener;

					// Merge the current cache into the loaded one if there is one.
					if (localCache != cacheMap && cacheMap != null)
					{
						localCache.merge(cacheMap);
					}

					// The merged cache map is now the current one.
					cacheMap = localCache;

					// Let's make sure that the saver has a reference to the latest cache map to save.
					AudioCacheService.putCache(currentFilename, cacheMap);

					// Delete the loaded cache file from the filesystem.
					File file = getFileStreamPath(filename);
					final String filePath = file.getAbsolutePath();
					if (file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener()
						{
							@Override
							public final void onFileDeleted(boolean success)
							{
								// Do nothing
							}
						}
						).execute(filePath);
					}

					// Mark the merged file as not found so it is not loaded again.
					markNotFound(AudioCacheService.this, filename);

					// The cache map stored for the merged file is no longer needed.
					if (filename != null && filename.length() > 0 && caches != null)
					{
						caches.remove(filename);
					}
					return true;
				}
			}
			return false;
		}

	}

	// The listener that gets called when an AudioCacheUpdater operation has finished (successfully, with an error or it was cancelled.)
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing.
							}
						}
					}

					// Remove this URI from the list of pendingDownloads.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// Broadcast the new download.
						broadcastDownloaded(key, filePath);

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					// If this URI is not in the list of pendingDownloads we only broadcast the download.
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Remove this URI from the list of pendingDownloads.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Remove this URI from the list of pendingDownloads.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Returns true if the given item entry is waiting for its download to finish.
	final boolean isPending(String uri)
	{
		// Null-safe for both the set and the URI.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
}
