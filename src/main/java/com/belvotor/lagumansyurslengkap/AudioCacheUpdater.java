/*
 * After a download finishes, marks its URI as cached in the cache file named by
 * AUDIO_CACHE_FILENAME and saves that file. It uses the map registered for that file if there is
 * one; otherwise it loads the saved records into a new map. It then broadcasts SAVED, echoing the
 * download's path and autoplay extras, or ERROR with only the key.
 */
package com.belvotor.lagumansyurslengkap;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) as cached in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the current one, and saves that file.
 */
public class AudioCacheUpdater extends WorkerService {
  public AudioCacheUpdater() {
    super(true);
  }

  @Override
  void handle(final Intent intent) {
    final String filename = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.AUDIO_CACHE_FILENAME");
    final String URI = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.KEY");
    final String path = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.PATH");
    final File file = getFileStreamPath(filename);
    final Intent result = new Intent("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.SAVED")
        .putExtra("com.belvotor.lagumansyurslengkap.extra.KEY", URI);
    try {
      // the map registered for the file, else its records as saved
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        // Loading a file that does not exist throws FileNotFoundException, an IOException, so the
        // result becomes ERROR.
        map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.load(file);
      }
      // The path is set before the cached flag, so anyone who sees the record as cached also sees
      // its path.
      map.setPath(URI, path);
      map.setCached(URI, true);
      // On a registered map this can notify its statusListener; a map loaded here has no listener.
      map.setState(URI, CacheItem.CacheState.DOWNLOADED);
      // The file is saved even when the map is registered, so the update survives without waiting
      // for that map's next save.
      map.save(file);
      // The autoplay extras are added only on success, so an ERROR result never carries a play
      // request.
      result.putExtra("com.belvotor.lagumansyurslengkap.extra.PATH", path)
          .putExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY", false))
          .putExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT",
                    (PendingIntent)intent.getParcelableExtra("com.belvotor.lagumansyurslengkap.extra.AUTOPLAY_INTENT"));
    } catch (IOException e) {
      result.setAction("com.belvotor.lagumansyurslengkap.AudioCacheUpdater.broadcast.ERROR");
    }
    broadcast(result);
  }
}
