/*
 * Keeps a map of audio download entries (AudioCacheMap) for the current cache file, and hands
 * downloading, loading, saving and post-download updates to separate worker services whose results
 * come back as local broadcasts to four inner receivers. Requests arrive through onStartCommand
 * actions or through the AudioCacheApi methods of a bound instance, and outcomes are re-broadcast
 * under the AudioCache_* actions below. The shared state works as follows. cacheMap and
 * currentFilename are the active cache. savingFile and loadingFile hold the one save and one load
 * in flight, and pendingLoad defers a load until a save ends. pendingDownloads and activeDownloads
 * track the downloads behind the foreground notification, and lastChangeTime against lastSaveTime
 * decides whether a save is needed. A static cacheMaps registry keeps maps findable by filename
 * across switches and service instances.
 */
package com.belvotor.lagumansyurslengkap;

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
 * Implements AudioCacheApi itself, so a bound client calls these public methods directly. Each of
 * them checks cacheMap for null because onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Filename of the load started by startLoad and not yet answered, empty when none. Starting a
   * load for another name overwrites it, so the earlier load's results no longer match and are
   * ignored.
   */
  private String loadingFile;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads counted under the foreground notification. Each download() call that
   * starts a transfer adds one, and a receiver subtracts one when a pending download ends. The
   * count is clamped at zero, and reaching zero triggers a save and removes the notification.
   */
  private int activeDownloads;
  /**
   * URIs handed to the downloader and not yet finished. It is created on first add and set back to
   * null when it empties, so null means nothing is pending.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Filename of the save in progress, empty when idle. startSave drops a second save of the same
   * name, and LOAD_CACHE defers into pendingLoad while it is non-empty.
   */
  private String savingFile;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Stamped on every status change and every applied load. needsSave compares it with
   * lastSaveTime, which only a matching SAVED result advances.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  String currentFilename = "";  // filename of the current cache
  private String pendingLoad = "";  // load to start once a save operation completes
  /**
   * Turns a map's delete outcome into a DELETED or ERROR broadcast. It is given to every map this
   * service makes current, so deletes from any of them report here.
   */
  private AudioCacheMap.CacheMapListener deleteListener = new AudioCacheMap.CacheMapListener() {
    @Override
    public final void onDeleteResult(final String file, final String src, final boolean success) {
      if (success) {
        broadcastDeleted(file, src);
      } else {
        broadcastError(file, getString(R.string.unable_to_delete_file, src));
      }
    }
  };
  /**
   * Built at construction with the same capacity that onCreate uses when it has to replace a
   * missing or placeholder map.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), deleteListener);  // file name -> CacheItem
  /**
   * Static, so registered maps are shared by all instances of the service in the process and stay
   * reachable after onDestroy.
   */
  private static Map<String,AudioCacheMap> cacheMaps; // filename -> Cachemap
  private AudioCacheApi.StatusListener statusListener;
  /**
   * Installed on the current map. Each state change stamps lastChangeTime, so a later save is seen
   * as needed, then broadcasts STATUS_CHANGE and finally calls the client listener if one is set.
   */
  private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(final String file, final CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(file, state);
      if (statusListener != null) statusListener.onStatusChanged(file, state);
    }
  };
  LocalBroadcastManager broadcastManager;

  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a new binder that wraps this service instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityChecker.setContext(getApplicationContext());
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel id "audio_cache" is the one getNotificationBuilder uses, so download
    // notifications post to this low-importance, silent, lock-screen-hidden channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android 8.0 and later require notification channels
      final NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already built a map. It is replaced only when it is missing or is the
    // shared placeholder, and then the status listener is attached so map changes get broadcast.
    if (cacheMap == null || cacheMap == AudioCacheMap.PLACEHOLDER)
      cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
    cacheMap.statusListener = mapStatusListener;
    // Each receiver is registered once per instance with the local broadcast manager. Its filter
    // lists the result actions of the matching worker service, and the receiver field doubles as
    // the flag onDestroy checks before unregistering.
    if (downloaderReceiver == null) {
      final IntentFilter intentFilter =
          new IntentFilter("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }
    if (saverReceiver == null) {
      final IntentFilter intentFilter =
          new IntentFilter("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // An empty savingFile means no save is running, so the first startSave is not blocked.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter intentFilter =
          new IntentFilter("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // An empty loadingFile means no load is running, so the first startLoad always goes ahead.
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter intentFilter =
          new IntentFilter("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before the map is cleared, so no late result touches a null cacheMap.
    // saveIfChanged runs after savingFile is reset, so startSave's same-name guard does not block
    // this final save.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The listeners are detached because the map can stay reachable through the static registry
    // after this service is gone.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Dispatches on the action string; START, SET_ITEM and unknown actions do nothing.
    // START_NOT_STICKY means the system will not recreate the service just to redeliver a command
    // after killing it.
    final String action = intent.getAction();
    if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.START")) {
      // service start/setup commands
    } else if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.SAVE_CACHE")) {
      // Example: SAVE_CACHE with no filename extra while currentFilename is "songs" saves to
      // "songs". If both are empty, saveFile gets a null or empty name and startSave returns
      // without saving.
      String filename = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
      // use the current filename if none was provided
      if (((filename == null) || (filename.length() == 0)) &&
          (currentFilename != null) && (currentFilename.length() > 0))
        filename = currentFilename;
      // only save if something changed or save isn't optional
      final boolean onlyIfChanged =
          intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED false a save always starts, subject to startSave's guards. With true
      // it starts only if lastChangeTime is later than lastSaveTime.
      if (!onlyIfChanged || needsSave()) {
        saveFile(filename);
      }
    } else if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
      // use the current filename if none was provided
      if (((filename == null) || (filename.length() == 0)) &&
               (currentFilename != null) && (currentFilename.length() > 0))
        filename = currentFilename;
      // the current cache is saved first if it changed; the requested file becomes current when
      // its load is applied
      if ((filename != null) && !filename.equals(currentFilename)) saveIfChanged();
      // While a save is in flight, including one just started by saveIfChanged above, the load
      // waits in pendingLoad. The saver receiver starts it on SAVED, CANCELLED or ERROR. Only one
      // load can wait, so a second LOAD_CACHE during the same save replaces the first.
      if ((savingFile != null) && (savingFile.length() > 0)) pendingLoad = filename;
      else startLoad(filename);
    } else if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.DOWNLOAD")) {
      // The DOWNLOAD extras map one to one onto the full download() overload. The playback intent
      // may be absent, which gives null.
      final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY", false);
      final PendingIntent playIntent =
          intent.getParcelableExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT");
      download(URI, overwrite, autoplay, playIntent);
    } else if (action.equals("com.belvotor.lagumansyurslengkap.AudioCache.action.DELETE")) {
      final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
      // DELETE removes the cached file for the URI through delete(). The result is not reported
      // back to the caller of the command.
      delete(URI);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  // get the size of the cache
  static int cacheSize() {
    // Fixed capacity given to every AudioCacheMap this service creates.
    return 1024;
  }

  // schedule a download
  public final boolean download(final String URI) {
    // Plain request with no overwrite, no autoplay and no playback intent.
    return download(URI, false, false, null);
  }

  /**
   * Schedules a download for later execution.
   * @param URI the URI to download
   * @param overwrite true to overwrite existing files, false to skip
   * @param autoplay true to playback after download, false to download without playing
   * @return true if scheduled upon success or if already in cache, false on errors
   */
  @SuppressWarnings("SameParameterValue")
  public final boolean download(final String URI, final boolean overwrite, final boolean autoplay,
                                final PendingIntent playIntent) {
    // sanity check
    if (isPending(URI)) return true;
    // The pending check above returns true before anything else, so a repeated request neither
    // restarts the transfer nor raises activeDownloads. Once the map is gone after onDestroy,
    // nothing can be tracked and the request fails.
    if (cacheMap == null) return false;
    // sanity check
    if ((URI == null) || (URI.length() == 0)) return false;
    // if already cached, just broadcast the status to who is listening
    if (!overwrite && cacheMap.isCached(URI)) {
      // Without overwrite, a cached entry whose file still exists is marked READY and reported as
      // ALREADY_IN_CACHE with no network use. If the file has vanished, the code falls through and
      // downloads it again.
      final String path = cacheMap.getCachePath(URI);
      if (new File(path).exists()) {
        cacheMap.setState(URI, CacheItem.CacheState.READY);
        broadcastAlreadyCached(URI, path);
        return true;
      }
    }
    // Offline requests fail before any state changes, so the entry is not left QUEUED.
    if (!ConnectivityChecker.isOnline()) return false;
    cacheMap.setState(URI, CacheItem.CacheState.QUEUED);
    // make sure the directory exists
    new File(cacheMap.getDirectory()).mkdirs();
    // The map's path for the URI is set to its temp path first, and TO_PATH is then read back from
    // getCachePath after that update.
    String path = cacheMap.getTempPath(URI);
    cacheMap.setPath(URI, path);
    final Intent download = new Intent(this, FileDownloader.class);
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI", URI);
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH", cacheMap.getCachePath(URI));
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.ACCEPT_HEADER", "audio/*");
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY", autoplay);
    // the main audio file name is passed to the downloader so it comes back with its broadcasts
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.TIMESTAMP", System.currentTimeMillis());
    if (playIntent != null) download.putExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT", playIntent);
    // always set overwrite to false; repeated requests from here are short circuited
    download.putExtra("com.belvotor.lagumansyurslengkap.extra.OVERWRITE", false);
    ArrayList<String> unacceptableTypes = new ArrayList<>();
    unacceptableTypes.add("text/html");
    download.putStringArrayListExtra("com.belvotor.lagumansyurslengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    startService(download);
    // Each started download shows the notification and adds one to activeDownloads. The count goes
    // back down in the receivers when a pending download finishes, is cancelled or fails.
    final Notification notification = getNotificationBuilder()
        .setContentText("").build();
    showForegroundNotification(notification);
    // The URI joins pendingDownloads only after the downloader and notification are started. The
    // receivers use this membership to decide whether a finished download lowers activeDownloads.
    addPending(URI);
    return true;
  }

  public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
    // Only one client listener is kept; a later call replaces it and null removes it. It is called
    // after the STATUS_CHANGE broadcast.
    statusListener = listener;
  }

  public final CacheItem getItem(final String URI) {
    // Returns an empty item rather than null once the map has been cleared.
    return (cacheMap!= null ? cacheMap.getItem(URI) : CacheItem.empty());
  }

  /**
   * These delegates answer false or an empty string, or do nothing, when cacheMap is null, as
   * after onDestroy.
   */
  public final boolean isTracked(final String URI) {
    return (cacheMap != null && cacheMap.isTracked(URI));
  }

  public final boolean isCached(final String URI) {
    return (cacheMap != null && cacheMap.isCached(URI));
  }

  public final String getDirectory() {
    return (cacheMap != null ? cacheMap.getDirectory() : "");
  }

  public final String getFileName(final String URI) {
    return (cacheMap != null ? cacheMap.getFileName(URI) : "");
  }

  public final String getCachePath(final String URI) {
    return (cacheMap != null ? cacheMap.getCachePath(URI) : "");
  }

  public final void setProgress(final String URI, final int progress) {
    if (cacheMap != null) cacheMap.setProgress(URI, progress);
  }

  public final void setProgress(final String URI, final int progress, final CacheItem.CacheState state) {
    if (cacheMap != null) cacheMap.setProgress(URI, progress, state);
  }

  public final void setCached(final String URI, final boolean cached) {
    if (cacheMap != null) cacheMap.setCached(URI, cached);
  }

  public final void setState(final String URI, final CacheItem.CacheState state) {
    if (cacheMap != null) cacheMap.setState(URI, state);
  }

  @SuppressWarnings("UnusedReturnValue")
  public final boolean delete(final String file) {
    // Returns false with no change if there is no map, the key is empty, the device is offline or
    // the key is not cached. Otherwise it returns true at once while any file removal finishes in
    // the background.
    if ((cacheMap == null) || (file == null) || (file.length() == 0) ||
        !ConnectivityChecker.isOnline() || !cacheMap.isCached(file)) return false;
    final String cachePath = cacheMap.getCachePath(file);
    // The map is captured so the callback updates the map that was current at call time, even if
    // cacheMap is switched before the delete completes.
    final AudioCacheMap map = cacheMap;
    // An empty cache path skips the removal entirely but still returns true.
    if ((cachePath != null) && (cachePath.length() > 0)) {
      final File f = new File(cachePath);
      // A file that is already gone only resets the entry to uncached and READY, without a DELETED
      // broadcast.
      if (!f.exists()) {
        cacheMap.setCached(file, false);
        cacheMap.setState(file, CacheItem.CacheState.READY);
      } else new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public final void onResult(final boolean success) {
          if (success) {
            map.setCached(file, false);
            map.setState(file, CacheItem.CacheState.READY);
            broadcastDeleted(file, cachePath);
          } else broadcastError(file, getString(R.string.unable_to_delete_file, cachePath));
        }
      }).execute(cachePath);
    }
    return true;
  }

  // start loading the cache saved under filename
  final void startLoad(final String filename) {
    // sanity check
    if ((filename == null) || (filename.length() == 0)) return;
    // invoke load service
    if (!filename.equals(loadingFile)) {
      // A request for the name already in loadingFile is ignored, so repeating a running load
      // starts nothing. A different name replaces loadingFile and takes over from the earlier
      // load.
      final Intent load = new Intent(this, AudioCacheLoader.class);
      load.putExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME", filename);
      loadingFile = filename;
      startService(load);
      // Clears pendingLoad when this is the deferred load, so the saver receiver does not start it
      // a second time.
      if (filename.equals(pendingLoad)) pendingLoad = "";
    }
  }

  private void startSave(final String filename, final AudioCacheMap map) {
    // sanity checks
    if ((filename == null) || (filename.length() == 0)) return;
    if (map == null) return;
    // A second save of the name already being saved is dropped. A different name replaces
    // savingFile, so only the newer save's result is acted on.
    if (filename.equals(savingFile)) return;
    // save the file
    final Intent save = new Intent(this, AudioCacheSaver.class);
    // The map is registered under the filename before the saver starts, so getCacheMap(filename)
    // finds it.
    registerCacheMap(filename, map);
    save.putExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME", filename);
    savingFile = filename;
    ContextCompat.startForegroundService(this, save);
  }

  final void saveFile(final String filename) {
    startSave(filename, cacheMap);
  }

  private boolean needsSave() {
    // Example: a change stamped at 1000 ms with the last save at 900 ms gives true. A SAVED
    // received at 1200 ms then gives false until the next change.
    return lastChangeTime > lastSaveTime;
  }

  private void saveIfChanged() {
    // Always targets currentFilename. When that is empty, startSave returns without saving and
    // lastSaveTime stays behind, so needsSave keeps answering true.
    if (!needsSave()) return;
    startSave(currentFilename, cacheMap);
  }

  final void broadcastDeleted(final String URI, final String path) {
    // Every broadcast here goes through the local broadcast manager with the default category, so
    // only receivers in this process get it.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_DELETED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FROM_URI_KEY, URI);
    intent.putExtra(AudioCache_TO_PATH_KEY, path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(AudioCache_CANCELLED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FILENAME_KEY, filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError(final String filename, final String error) {
    // Carries the file or URI under FILE_KEY and the text under ERROR_MESSAGE_KEY.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_ERROR_MESSAGE_KEY, error);
    intent.putExtra(AudioCache_FILE_KEY, filename);
    broadcastManager.sendBroadcast(intent);
  }

  // error broadcast that carries only a message
  private void broadcastError(final String message) {
    // Unlike the two-argument form, this sets no FILE_KEY extra.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_ERROR_MESSAGE_KEY, message);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastGenericError() {
    // a minimal signal that something went wrong
    final Intent intent = new Intent();
    intent.setAction(AudioCache_ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The file key is present but empty and there is no message extra, so a receiver sees an ERROR
    // that names no file.
    intent.putExtra(AudioCache_FILE_KEY, "");
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyCached(final String URI, final String path) {
    // Sent when download() finds the file already on disk instead of starting a transfer.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_ALREADY_IN_CACHE_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FROM_URI_KEY, URI);
    intent.putExtra(AudioCache_TO_PATH_KEY, path);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChange(final String URI, final CacheItem.CacheState state) {
    final Intent intent = new Intent();
    intent.setAction(AudioCache_STATUS_CHANGE_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state travels as its enum name, which CacheItem.CacheState.valueOf turns back into the
    // constant.
    intent.putExtra(AudioCache_STATUS_KEY, state.name());
    intent.putExtra(AudioCache_FILE_KEY, URI);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String filename) {
    // Sent both when a requested load is applied and when a merge load is folded into the current
    // cache.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_LOADED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FILENAME_KEY, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(final String filename) {
    // Sent only after a SAVED result that matches savingFile.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FILENAME_KEY, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(final String URI, final String path) {
    final Intent intent = new Intent();
    intent.setAction(AudioCache_DOWNLOADING_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FROM_URI_KEY, URI);
    intent.putExtra(AudioCache_TO_PATH_KEY, path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(final String URI, final String path) {
    // Sent for a DOWNLOADED result from the downloader and for a SAVED result from the updater.
    final Intent intent = new Intent();
    intent.setAction(AudioCache_DOWNLOADED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCache_FROM_URI_KEY, URI);
    intent.putExtra(AudioCache_TO_PATH_KEY, path);
    broadcastManager.sendBroadcast(intent);
  }

  // create the initial progress notification
  private void showForegroundNotification(Notification notification) {
    // Each call promotes the service to foreground again under the same notification id. One
    // notification is reused for all downloads, while the count tracks how many there are.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  // lazy load the progress notification
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Built once and reused. PROGRESS results change its text and bar, and download() only
      // resets the text, so a progress bar set earlier stays until the next PROGRESS update.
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

  // lazy loader for pending downloads
  private void addPending(final String URI) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    // ArraySet ignores a URI that is already present, so re-adding one leaves the set unchanged.
    pendingDownloads.add(URI);
  }

  final boolean isPending(final String URI) {
    // Null-safe; an absent set or a null URI simply counts as not pending.
    return (pendingDownloads != null && URI != null && pendingDownloads.contains(URI));
  }

  // map cache by filename
  public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
    // sanity check
    if ((filename == null) || (filename.length() == 0)) return;
    // lazy load the cache map tracker
    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
    // sanity check again in case creation above failed
    if (cacheMaps == null) return;
    // register or deregister the cacheMap with the filename key
    if (cacheMap != null) cacheMaps.put(filename, cacheMap);
    else cacheMaps.remove(filename);
  }

  public static AudioCacheMap getCacheMap(final String filename) {
    // Returns null for an empty name, before anything has been registered, or for a name with no
    // registered map.
    return ((filename != null) && (filename.length() > 0) && (cacheMaps != null) ?
             cacheMaps.get(filename) : null);
  }

  // possible actions
  // ...service broadcast actions
  public static final String AudioCache_LOADED_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.LOADED";
  public static final String AudioCache_DELETED_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.DELETED";
  public static final String AudioCache_DOWNLOADED_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.DOWNLOADED";
  public static final String AudioCache_DOWNLOADING_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.DOWNLOADING";
  public static final String AudioCache_SAVED_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.SAVED";
  public static final String AudioCache_ALREADY_IN_CACHE_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * STATUS_CHANGE carries STATUS_KEY with the state name and FILE_KEY with the URI.
   */
  public static final String AudioCache_STATUS_CHANGE_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.STATUS_CHANGE";
  public static final String AudioCache_CANCELLED_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.CANCELLED";
  public static final String AudioCache_ERROR_ACTION =
      "com.belvotor.lagumansyurslengkap.AudioCache.broadcast.ERROR";
  // public AudioCacheService intent extras
  // ...service messaging keys
  public static final String AudioCache_ERROR_MESSAGE_KEY =
      "com.belvotor.lagumansyurslengkap.extra.ERROR_MESSAGE";
  /**
   * FILENAME_KEY names a cache file in LOADED, SAVED and CANCELLED broadcasts, while FILE_KEY
   * carries a URI in STATUS_CHANGE and ERROR. The FILENAME and FROM_URI strings match the extra
   * keys of incoming command intents.
   */
  public static final String AudioCache_FILENAME_KEY =
      "com.belvotor.lagumansyurslengkap.extra.FILENAME";
  public static final String AudioCache_FILE_KEY =
      "com.belvotor.lagumansyurslengkap.extra.FILE";
  public static final String AudioCache_FROM_URI_KEY =
      "com.belvotor.lagumansyurslengkap.extra.FROM_URI";
  public static final String AudioCache_TO_PATH_KEY =
      "com.belvotor.lagumansyurslengkap.extra.TO_PATH";
  public static final String AudioCache_STATUS_KEY =
      "com.belvotor.lagumansyurslengkap.extra.STATUS";

  /**
   * Turns downloader results into map state, client broadcasts and notification updates. A result
   * is applied to the current map only if it was requested for the current file or the map already
   * tracks its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // identify the action and the current file (the current file is tracked as part of the ongoing
      // download(s) since the active file at the time the download was requested can change while
      // the download is pending)
      final String action = intent.getAction();
      final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.AUDIO_CACHE_FILENAME");
      // Example: a download requested while currentFilename was "a" and reported after a switch to
      // "b" has isCurrent false. It still updates the map if "b"'s map tracks the URI.
      final boolean isCurrent = ((file != null) && file.equals(currentFilename));
      if ("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // only update status and send updates if the broadcast is current
        final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
        // A result for an untracked URI requested under another file is ignored here.
        if ((URI == null) || (URI.length() == 0) || !(isCurrent || cacheMap.isTracked(URI))) return;
        final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH");
        cacheMap.setState(URI, CacheItem.CacheState.DOWNLOADING);
        // re-assert that this is pending since this is about to be an active download
        addPending(URI);
        broadcastDownloading(URI, path);
      }
      if ("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
        if ((URI == null) || (URI.length() == 0)) return;
        // update the current cache if the download belongs to it
        if (isCurrent || cacheMap.isTracked(URI)) {
          final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH");
          // Marked cached and DOWNLOADED in the current map before any playback request is sent.
          cacheMap.setCached(URI, true);
          cacheMap.setState(URI, CacheItem.CacheState.DOWNLOADED);
          // post playback request if autoplay was set
          final boolean autoplay =
              intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY", false);
          if (autoplay) {
            final PendingIntent playback =
                intent.getParcelableExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT");
            // A cancelled PendingIntent is ignored, so the download still completes normally.
            if (playback != null) try { playback.send(); } catch (PendingIntent.CanceledException ignored) { }
          }
          // Computed before the URI leaves pendingDownloads. Only a download for the current file
          // or a pending URI lowers activeDownloads; for example, a current-file download that is
          // not pending still lowers it by one.
          boolean backgroundDownload = !isCurrent && !isPending(URI);
          if (pendingDownloads != null) {
            pendingDownloads.remove(URI);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(URI, path);
          if (!backgroundDownload) {
            --activeDownloads;
            // When the last counted download ends, the count is clamped at zero, unsaved changes
            // are saved and the foreground notification is removed.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);    // stop notifications
            }
          }
        }
        // hand downloads requested for another cache file over to the updater
        if (!isCurrent && (file != null) && (file.length() > 0) &&
            (URI != null) && (URI.length() > 0)) {
          final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH");
          if ((path != null) && (path.length() > 0)) {
            final Intent updater =
                new Intent("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                           getApplicationContext(), AudioCacheUpdater.class);
            // All downloader extras are copied first, so the three updater keys put afterwards
            // override any extras of the same name.
            if (intent != null) updater.putExtras(intent.getExtras());
            // the cache file the download was requested for, and the downloaded resource
            updater.putExtra("com.belvotor.lagumansyurslengkap.extra.AUDIO_CACHE_FILENAME", file);
            updater.putExtra("com.belvotor.lagumansyurslengkap.extra.KEY", URI);
            updater.putExtra("com.belvotor.lagumansyurslengkap.extra.PATH", path);
            // When the current map did not track the URI, the first block was skipped and the URI
            // is still pending. The updater's result is then what removes it and lowers
            // activeDownloads.
            ContextCompat.startForegroundService(AudioCacheService.this, updater);
          }
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
        if ((URI == null) || (URI.length() == 0) || !(isCurrent || cacheMap.isTracked(URI))) return;
        final long bytesDownloaded = intent.getLongExtra("com.belvotor.lagumansyurslengkap.extra.PROGRESS_BYTES", 0);
        final long fileSize = intent.getLongExtra("com.belvotor.lagumansyurslengkap.extra.TOTAL_BYTES", 0);
        final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH");
        // Example: TO_PATH "/data/cache/abc.mp3" gives "abc.mp3". A path with only backslashes is
        // split at the last one, and a path with neither separator is shown whole.
        String name = "";
        if (path != null) {
          int index = path.lastIndexOf('/');
          if (index < 0) index = path.lastIndexOf('\\');
          name = (index >= 0 ? path.substring(index + 1) : path);
        }
        // The notification is replaced in place under the id used by startForeground, and
        // activeDownloads is left unchanged.
        final Notification notification = getNotificationBuilder()
            .setContentText(name)
            .setProgress((int) fileSize, (int) bytesDownloaded, false)
            .build();
        notificationManager.notify(R.id.audio_download_notification, notification);
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
        if ((URI == null) || (URI.length() == 0) || !(isCurrent || cacheMap.isTracked(URI))) return;
        // The CANCELLED state is set even for a URI that is only tracked. The count is lowered
        // only for the current file or a pending URI.
        cacheMap.setState(URI, CacheItem.CacheState.CANCELLED);
        if (!isCurrent && !isPending(URI)) return;
        if (pendingDownloads != null) {
          pendingDownloads.remove(URI);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);    // stop notifications
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.ERROR".equals(action)) {
        final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI");
        if ((URI == null) || (URI.length() == 0) || !(isCurrent || cacheMap.isTracked(URI))) return;
        cacheMap.setState(URI, CacheItem.CacheState.ERROR);
        // pass the error message through when there is one
        final String message = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.ERROR_MESSAGE");
        // The message overload puts the text under the message key, and without a message an empty
        // file key is sent.
        if ((message != null) && (message.length() > 0)) broadcastError(message);
          else broadcastGenericError();
        // Same counting rule as CANCELLED: a URI neither current nor pending has no effect on
        // activeDownloads.
        if (!isCurrent && !isPending(URI)) return;
        if (pendingDownloads != null) {
          pendingDownloads.remove(URI);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);    // stop notifications
        }
        return;
      }
    }
  }

  /**
   * Handles the single save in flight and ignores any result whose FILENAME is not savingFile.
   * Each outcome clears savingFile and then starts any load deferred in pendingLoad. Only SAVED
   * advances lastSaveTime, so after a cancel or an error needsSave still answers true.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        if ((file == null) || !file.equals(savingFile)) return;
        // Stamped at receipt, so any change stamped before this moment counts as saved.
        lastSaveTime = System.currentTimeMillis();
        // notify currently subscribed clients of action and then clear savingFile to release
        // the filename ...and then lastly, if a load was requested while saving, start it now
        broadcastSaved(file);
        savingFile = "";
        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
          // startLoad also clears pendingLoad when it starts the load. The reset below covers the
          // case where startLoad skipped it because the name was already loading.
          startLoad(pendingLoad);
          pendingLoad = "";
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        if ((file == null) || !file.equals(savingFile)) return;
        broadcastCancelled(file);
        savingFile = "";
        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
          startLoad(pendingLoad);
          pendingLoad = "";
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        if ((file == null) || !file.equals(savingFile)) return;
        broadcastGenericError();
        savingFile = "";
        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
          startLoad(pendingLoad);
          pendingLoad = "";
        }
        return;
      }
    }
  }

  /**
   * Handles loader results in two modes. With MERGE_AND_DELETE the loaded file is folded into the
   * current cache; without it only the result for loadingFile is applied, by switching to that
   * file's map.
   */
  @SuppressWarnings("UnnecessaryReturnStatement")
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        if (file == null || file.length() == 0) return;
        final boolean merge =
            intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.MERGE_AND_DELETE", false);
        if (merge) {
          // don't broadcast if undercutting current cache
          if (file.length() > 0 && !file.equals(currentFilename) && mergeAndDelete(file)) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
          }
          return;
        }
        // Without the merge flag, only the load in loadingFile is applied; results for a file whose
        // load was replaced by a later one are dropped.
        if (!file.equals(loadingFile)) return;
        // Makes file current and absorbs the previous map's records into its map. If none is
        // registered, an empty map is created instead; its startLoad call does nothing here
        // because loadingFile still equals file.
        switchCacheMap(file, true);
        if (file.equals(pendingLoad)) pendingLoad = "";
        lastChangeTime = System.currentTimeMillis();
        // notify currently subscribed clients of the action
        // ...and then clear loadingFile to release the filename
        broadcastLoaded(file);
        // Cleared only after the broadcast, so listeners reacting to LOADED still see the load as
        // running.
        loadingFile = "";
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        if ((file == null) || !file.equals(loadingFile)) return;
        broadcastCancelled(file);
        loadingFile = "";
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        final boolean merge =
            intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.MERGE_AND_DELETE", false);
        // For a merge, the missing file is only recorded in preferences. Otherwise a not-found for
        // the file being loaded becomes a generic error and ends the load with currentFilename
        // unchanged.
        if (merge) markNotFound(AudioCacheService.this, file);
        else if ((file != null) && file.equals(loadingFile)) {
          broadcastGenericError();
          loadingFile = "";
          return;
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // report load errors for the file being loaded unless merging
        final String file = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
        final boolean merge =
            intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.MERGE_AND_DELETE", false);
        // Errors during a merge, or for a file other than loadingFile, are dropped without a
        // broadcast.
        if (!merge && (file != null) && file.equals(loadingFile)) {
          broadcastGenericError();
          loadingFile = "";
          return;
        }
        return;
      }
    }
  }

  /**
   * Handles results of downloads passed to AudioCacheUpdater for another cache file. It never
   * touches cacheMap; it only plays back, broadcasts and settles the pending state and download
   * count.
   */
  @SuppressWarnings("UnnecessaryReturnStatement")
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String URI =
            intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.KEY");
        final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.PATH");
        // sanity checks
        if (URI == null || URI.length() == 0) return;
        // play back if requested, then clear any pending state
        final boolean autoplay =
            intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY", false);
        if (autoplay) {
          final PendingIntent playback =
              intent.getParcelableExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT");
          if (playback != null) try { playback.send(); } catch (PendingIntent.CanceledException ignored) { }
        }
        // A URI no longer pending was already counted down elsewhere, so it only gets its
        // DOWNLOADED broadcast.
        if (!isPending(URI)) {
          broadcastDownloaded(URI, path);
          return;
        }
        if (pendingDownloads != null) {
          pendingDownloads.remove(URI);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        broadcastDownloaded(URI, path);
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);    // stop notifications
        }
        return;
      }
      // Cancelled and failed updates send no broadcast; they only release a pending URI and its
      // share of activeDownloads.
      if ("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String URI =
            intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.KEY");
        // sanity checks
        if (URI == null || URI.length() == 0) return;
        // the only state that matters is the clearing of existing pending state, so bail if not
        if (!isPending(URI)) return;
        if (pendingDownloads != null) {
          pendingDownloads.remove(URI);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);    // stop notifications
        }
        return;
      }
      if ("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String URI =
            intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.KEY");
        // sanity checks
        if (URI == null || URI.length() == 0) return;
        // the only state that matters is the clearing of existing pending state, so bail if not
        if (!isPending(URI)) return;
        if (pendingDownloads != null) {
          pendingDownloads.remove(URI);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);    // stop notifications
        }
        return;
      }
    }
  }

  // merge the cache map registered for filename into the current one and delete its cache file
  private boolean mergeAndDelete(final String filename) {
    // sanity check
    if (filename == null || filename.length() == 0) return false;
    // skip the current file
    if (filename.equals(currentFilename)) return false;
    // if there isn't a cacheMap there's nothing to do
    final AudioCacheMap map = getCacheMap(filename);
    // With no registered map there is nothing to merge, and the caller then sends no LOADED.
    if (map == null) return false;
    // take over the listeners, absorb the current cache map and make it current
    if (map != null) {
      // The registered map takes over the listeners, absorbs the current map's records and becomes
      // current. It is registered under currentFilename, so the current name now points at the
      // combined map.
      map.deleteListener = deleteListener;
      map.statusListener = mapStatusListener;
      if ((map != cacheMap) && (cacheMap != null)) {
        map.absorb(cacheMap);
      }
      cacheMap = map;
      registerCacheMap(currentFilename, cacheMap);
    }
    // determine the cache file name
    final File file = getFileStreamPath(filename);
    // getFileStreamPath resolves the name in the app's private files directory. The deletion runs
    // in the background and is not awaited, so the method returns true whether or not it succeeds.
    final String cachePath = file.getAbsolutePath();
    if (file.exists()) {
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public final void onResult(final boolean success) {
          // the result is ignored
        }
      }).execute(cachePath);
    }
    // After this, a lookup of the merged filename finds no registered map, and isNotFound reports
    // it as missing.
    markNotFound(AudioCacheService.this, filename);
    if (AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(filename);
    return true;
  }

  // switch to the cache map registered for filename, creating and loading a new one if none is
  // registered
  final void switchCacheMap(final String filename, final boolean absorb) {
    // use a cached map when available
    AudioCacheMap map = getCacheMap(filename);
    // The absorb flag applies only when a registered map exists; a newly created map starts empty.
    // startLoad skips its request when this name is already in loadingFile.
    if (map == null) {
      // create a new cache and register it ...and then trigger a load
      cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
      cacheMap.statusListener = mapStatusListener;
      registerCacheMap(filename, cacheMap);
      startLoad(filename);
    } else {
      // roll up the listeners from the current cache map
      map.deleteListener = deleteListener;
      map.statusListener = mapStatusListener;
      // bring the records over from the old cacheMap if requested
      if (absorb && (cacheMap != null) && (map != cacheMap)) {
        map.absorb(cacheMap);
      }
      cacheMap = map;
    }
    // make the filename current
    currentFilename = filename;
  }

  //-----------------------------------------------------------------------------

  // track cache not found in the preferences
  private static void markNotFound(final Context context, final String filename) {
    // sanity check
    if ((filename == null) || (filename.length() == 0)) return;
    // get and validate a preferences editor
    final SharedPreferences prefs =
        context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    // Example: filename "a.cache" is stored as the key "notfound_a.cache" in the service's private
    // preferences file.
    if (prefs == null) return;
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    // update and save
    editor.putBoolean("notfound_" + filename, true);
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // isNotFound sees the flag immediately.
    editor.apply();
  }

  /**
   * True only after markNotFound for the same name, and an empty name always gives false. Nothing
   * in this class resets the flag.
   */
  static boolean isNotFound(final Context context, final String filename) {
    if (filename.length() == 0) return false;
    final SharedPreferences prefs =
        context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    return (prefs != null && prefs.getBoolean("notfound_" + filename, false));
  }
}
