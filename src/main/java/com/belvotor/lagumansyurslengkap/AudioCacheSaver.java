/*
 * Saves the map registered under FILENAME into the app's private file of the same name, in the
 * form AudioCacheMap.save writes. It ends with a SAVED or an ERROR broadcast that carries the file
 * name.
 */
package com.belvotor.lagumansyurslengkap;

import android.content.Intent;

import java.io.IOException;

/** Writes the records of the map registered under FILENAME to the app's file of that name. */
public class AudioCacheSaver extends WorkerService {
  public AudioCacheSaver() {
    // Runs in the foreground, so the save can finish while the app is in the background.
    super(true);
  }

  @Override
  void handle(final Intent intent) {
    final String filename = intent.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String action = "com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.SAVED";
    try {
      // A name with no registered map is treated like a failed write and reported as ERROR.
      if (map == null) throw new IOException("no cache registered as " + filename);
      map.save(getFileStreamPath(filename));
    } catch (IOException e) {
      action = "com.belvotor.lagumansyurslengkap.AudioCacheSaver.broadcast.ERROR";
    }
    broadcast(new Intent(action).putExtra("com.belvotor.lagumansyurslengkap.extra.FILENAME", filename));
  }
}
