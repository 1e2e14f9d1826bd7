/*
 * Keeps one record per URI in a LinkedHashMap ordered by access, so reading or writing a record
 * makes it the most recently used. Whenever an insert pushes the count past the size, the eldest
 * record is dropped; if it was cached, its file is deleted through FileDeleteTask, and
 * deleteListener gets the result later on the main thread. Every access to the records takes the
 * map's own lock. statusListener is always called outside that lock, and only when a state really
 * changes. save and load write and read a compact binary form in eldest-first order, so a reload
 * restores both the records and their usage order.
 */
package com.belvotor.lagumansyurslengkap;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of an audio cache, keyed by URI. Past its size the map drops its least recently used
 * record, deleting the file of a cached one. Used from the main thread and from the helper
 * services' worker threads.
 */
public class AudioCacheMap {
  public interface CacheMapListener {
    void onDeleteResult(String file, String src, boolean success);
  }

  // a shared empty map
  public static final AudioCacheMap PLACEHOLDER = new AudioCacheMap(0, null);

  /**
   * Read once per call into a local, so it can be replaced at any time from any thread without
   * locking.
   */
  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile CacheMapListener deleteListener;
  /**
   * The largest number of records kept; with 0, as in PLACEHOLDER, every insert is dropped at
   * once, so the map stays empty.
   */
  private final int size;
  /**
   * Access order (third argument true) makes get and put move a key to the end; containsKey does
   * not, so isTracked never counts as a use.
   */
  private final Map<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String,CacheItem> eldest) {
      // Runs after each put; with size 2, the third distinct key makes size() 3, which is more
      // than 2, so the eldest entry is removed.
      if (size() <= size) return false;
      // Only cached records have a file to delete; a record that was merely tracked is dropped
      // silently.
      if (eldest.getValue().cached) deleteFile(eldest.getKey(), eldest.getValue().path);
      return true;
    }
  };

  public AudioCacheMap(final int size, final CacheMapListener deleteListener) {
    this.size = size;
    this.deleteListener = deleteListener;
  }

  private void deleteFile(final String URI, final String path) {
    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
      @Override
      public final void onResult(final boolean success) {
        // The listener is read when the delete finishes, not when it starts, so a listener set in
        // between still gets the result.
        final CacheMapListener listener = deleteListener;
        if (listener != null) listener.onDeleteResult(URI, path, success);
      }
    }).execute(path);
  }

  // the record of URI, made when there is none; called holding the lock
  private CacheItem record(final String URI) {
    // Creating the record through put also counts as a use, and it may evict the eldest record.
    CacheItem item = items.get(URI);
    if (item == null) {
      item = new CacheItem();
      items.put(URI, item);
    }
    return item;
  }

  public synchronized boolean isTracked(final String URI) {
    return items.containsKey(URI);
  }

  public synchronized boolean isCached(final String URI) {
    final CacheItem item = items.get(URI);
    return (item != null && item.cached);
  }

  /**
   * An untracked URI gets a fresh empty record that is not added to the map, so changing it has no
   * effect on the cache.
   */
  public synchronized CacheItem getItem(final String URI) {
    final CacheItem item = items.get(URI);
    return (item != null ? item : CacheItem.empty());
  }

  public void setState(final String URI, final CacheItem.CacheState state) {
    final boolean changed;
    synchronized (this) {
      final CacheItem item = record(URI);
      // Computed under the lock, so two threads setting the same state report the change only
      // once.
      changed = (item.state != state);
      item.state = state;
    }
    // The listener is called after the lock is released, so the listener's code never runs while
    // other threads are blocked on the map.
    final AudioCacheApi.StatusListener listener = statusListener;
    if (changed && (listener != null)) listener.onStatusChanged(URI, state);
  }

  public synchronized void setProgress(final String URI, final int progress) {
    record(URI).progress = progress;
  }

  /**
   * Two separate locked steps, not one; only the state part can reach the listener, so progress
   * alone is never reported.
   */
  public void setProgress(final String URI, final int progress, final CacheItem.CacheState state) {
    setProgress(URI, progress);
    setState(URI, state);
  }

  public synchronized void setCached(final String URI, final boolean cached) {
    record(URI).cached = cached;
  }

  public synchronized void setPath(final String URI, final String path) {
    record(URI).path = path;
  }

  public synchronized String getCachePath(final String URI) {
    final CacheItem item = items.get(URI);
    // Gives an empty string both for an untracked URI and for a record whose path is null.
    return (item != null && item.path != null ? item.path : "");
  }

  // the app's own folder on external storage that downloads go to
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.belvotor.lagumansyurslengkap/cache/audio").getAbsolutePath();
  }

  // the file name a URI's download gets: its last path segment
  public String getFileName(final String URI) {
    // For a URI ending in "/album/song.mp3" this gives "song.mp3"; a null URI, or one with no path
    // segment, gives an empty string.
    final String name = (URI != null ? Uri.parse(URI).getLastPathSegment() : null);
    return (name != null ? name : "");
  }

  public String getTempPath(final String URI) {
    return new File(getDirectory(), getFileName(URI)).getAbsolutePath();
  }

  // takes over copies of the records of other that this map lacks
  public void absorb(final AudioCacheMap other) {
    // Copies are made under the other map's lock and inserted under this one's, so the two locks
    // are never held together, and later changes to other do not reach these records.
    final Map<String,CacheItem> records = new LinkedHashMap<>();
    synchronized (other) {
      for (final Map.Entry<String,CacheItem> record : other.items.entrySet()) {
        final CacheItem item = new CacheItem();
        item.state = record.getValue().state;
        item.progress = record.getValue().progress;
        item.cached = record.getValue().cached;
        item.path = record.getValue().path;
        records.put(record.getKey(), item);
      }
    }
    synchronized (this) {
      for (final Map.Entry<String,CacheItem> record : records.entrySet()) {
        // Records this map already has win, whatever their state. Each inserted record counts as a
        // fresh use, so absorbing can evict this map's eldest records and delete their files.
        if (!items.containsKey(record.getKey())) items.put(record.getKey(), record.getValue());
      }
    }
  }

  // writes the records to file, eldest first
  public synchronized void save(final File file) throws IOException {
    try (DataOutputStream out =
             new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      // Format: the record count, then for each record the URI, the state name, the progress, the
      // cached flag and the path, in the order load reads them.
      out.writeInt(items.size());
      for (final Map.Entry<String,CacheItem> record : items.entrySet()) {
        final CacheItem item = record.getValue();
        out.writeUTF(record.getKey());
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
        out.writeBoolean(item.cached);
        out.writeUTF(item.path);
      }
    }
  }

  // adds the records that save wrote to file
  public void load(final File file) throws IOException {
    try (DataInputStream in =
             new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      // The count comes first, so a file cut short fails with an IOException from the stream
      // instead of being read as having fewer records.
      for (int count = in.readInt(); count > 0; --count) {
        final String URI = in.readUTF();
        final CacheItem item = new CacheItem();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.cached = in.readBoolean();
        item.path = in.readUTF();
        // The lock is taken per record, so no file reading happens under it. Loading more records
        // than size evicts the first ones read, deleting their files if they are cached.
        synchronized (this) {
          items.put(URI, item);
        }
      }
    }
  }
}
