/*
 * Declares what a bound client can do with the audio cache: request downloads of URIs, read and
 * change the record kept for each URI, turn a URI into its file name and cache path, delete a
 * cached file, and register one listener for record state changes.
 */
package com.belvotor.lagumansyurslengkap;

import android.app.PendingIntent;

/** What AudioCacheService gives its bound clients (through ServiceBinder.getService()). */
public interface AudioCacheApi {
  interface StatusListener {
    /**
     * Receives the record's new state; the map behind the cache calls it only when that state
     * differs from the previous one.
     */
    void onStatusChanged(String file, CacheItem.CacheState state);
  }

  boolean download(String URI);

  boolean download(String URI, boolean overwrite, boolean autoplay, PendingIntent playIntent);

  CacheItem getItem(String URI);

  boolean isTracked(String URI);

  boolean isCached(String URI);

  String getDirectory();

  String getFileName(String URI);

  String getCachePath(String URI);

  void setProgress(String URI, int progress);

  void setProgress(String URI, int progress, CacheItem.CacheState state);

  void setCached(String URI, boolean cached);

  void setState(String URI, CacheItem.CacheState state);

  boolean delete(String file);

  // receives the status changes of the live records
  void setStatusListener(StatusListener listener);
}
