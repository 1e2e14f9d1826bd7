/*
 * Loads a saved cache file on a worker thread and registers the freshly read map under the file's
 * name, so AudioCacheService can pick it up. Each handled intent ends in exactly one broadcast:
 * LOADED after a good read, FILE_NOT_FOUND when the app file does not exist, or ERROR when reading
 * throws an IOException. A map is registered only after a successful read, so a failed read
 * registers nothing.
 */
package com.belvotor.lagumansyurslengkap;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it under that name. Its
 * broadcasts carry FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends WorkerService {
  public AudioCacheLoader() {
    // Not a foreground helper, so loading runs without a notification.
    super(false);
  }

  @Override
  void handle(final Intent intent) {
    final String filename = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
    final File file = getFileStreamPath(filename);
    String action = "com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.LOADED";
    if (!file.exists()) {
      action = "com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } else try {
      // A new map sized like the live cache and with no delete listener, so if a cached record is
      // evicted while loading, its file is deleted and nobody is told.
      final AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
      map.load(file);
      AudioCacheService.registerCacheMap(filename, map);
    } catch (IOException e) {
      action = "com.belvotor.lagumansyurslengkap.AudioCacheLoader.broadcast.ERROR";
    }
    // The flag is not acted on here. It is copied into every broadcast, the failing ones included,
    // so the receiver can tell a merge from a plain load.
    final boolean merge =
        intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.MERGE_AND_DELETE", false);
    broadcast(new Intent(action).putExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME", filename)
        .putExtra("com.belvotor.lagumansyurslengkap.extra.MERGE_AND_DELETE", merge));
  }
}
