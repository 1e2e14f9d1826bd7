/*
 * Holds the mutable fields of one cache record. A new record is READY, has progress 0, is not
 * cached and has an empty path.
 */
package com.belvotor.lagumansyurslengkap;

/** One record of the audio cache: the state of a URI's download and where its file is. */
public class CacheItem {
  public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public CacheState state = CacheState.READY;
  public int progress;
  public boolean cached;
  public String path = "";

  // the record of a URI the cache does not track
  public static CacheItem empty() {
    // A new instance on every call, so a caller that changes it touches no shared record.
    return new CacheItem();
  }
}
