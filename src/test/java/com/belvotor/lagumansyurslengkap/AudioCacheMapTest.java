/*
 * Tests AudioCacheMap on its own: status changes are reported once, least-recently-used records
 * are evicted with their files, absorb keeps existing records and copies the rest, and save and
 * load round-trip.
 */
package com.belvotor.lagumansyurslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest extends ServiceHost {
  @Test
  public void stateChangeIsReportedOnce() {
    final AudioCacheMap map = new AudioCacheMap(10, null);
    final List<String> changes = new ArrayList<>();
    // Progress and cached changes are never reported; only the state changing to QUEUED and then
    // back to READY is.
    map.statusListener = (file, state) -> changes.add(file + " " + state);
    map.setState("a", CacheItem.CacheState.QUEUED);
    map.setState("a", CacheItem.CacheState.QUEUED);
    map.setProgress("a", 5, CacheItem.CacheState.QUEUED);
    map.setCached("a", true);
    map.setState("a", CacheItem.CacheState.READY);
    assertEquals(List.of("a QUEUED", "a READY"), changes);
  }

  @Test
  public void leastRecentlyUsedRecordIsDroppedWithItsFile() throws Exception {
    final List<String> deleted = new ArrayList<>();
    final AudioCacheMap map = new AudioCacheMap(2, (file, src, success) -> deleted.add(file + " " + success));
    final File song = File.createTempFile("song", ".mp3");
    map.setPath("a", song.getPath());
    map.setCached("a", true);
    // With size 2 the order is now a, b; getItem moves a to the end, so c evicts b, which is not
    // cached and has no file.
    map.setState("b", CacheItem.CacheState.READY);
    map.getItem("a");
    map.setState("c", CacheItem.CacheState.READY);
    assertFalse(map.isTracked("b"));
    assertTrue(song.exists());

    // The order is a, c, so d evicts a, and its cached file is deleted in the background.
    map.setState("d", CacheItem.CacheState.READY);
    assertFalse(map.isTracked("a"));
    waitFor(() -> !deleted.isEmpty());
    assertEquals(List.of("a true"), deleted);
    assertFalse(song.exists());
  }

  @Test
  public void absorbKeepsThisMapsRecords() {
    final AudioCacheMap map = new AudioCacheMap(10, null);
    final AudioCacheMap other = new AudioCacheMap(10, null);
    map.setState("a", CacheItem.CacheState.DOWNLOADED);
    other.setState("a", CacheItem.CacheState.ERROR);
    other.setCached("b", true);
    map.absorb(other);
    assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem("a").state);
    assertTrue(map.isCached("b"));
    // Changing other afterwards leaves map unchanged, which shows absorb took copies.
    other.setCached("b", false);
    assertTrue(map.isCached("b"));
  }

  @Test
  public void recordsSurviveSaveAndLoad() throws Exception {
    final AudioCacheMap map = new AudioCacheMap(10, null);
    map.setProgress("a", 7, CacheItem.CacheState.DOWNLOADING);
    map.setPath("b", "/songs/b.mp3");
    map.setCached("b", true);
    final File file = File.createTempFile("cache", "");
    map.save(file);

    final AudioCacheMap loaded = new AudioCacheMap(10, null);
    loaded.load(file);
    assertEquals(CacheItem.CacheState.DOWNLOADING, loaded.getItem("a").state);
    assertEquals(7, loaded.getItem("a").progress);
    assertTrue(loaded.isCached("b"));
    assertEquals("/songs/b.mp3", loaded.getCachePath("b"));
    // b was never given progress or state, and a was never cached, so both keep their defaults
    // after the round trip.
    assertFalse(loaded.isCached("a"));

    Files.write(file.toPath(), "not a cache".getBytes());
    // These bytes cannot be read as a count followed by records, so the read fails with an
    // IOException.
    assertThrows(IOException.class, () -> loaded.load(file));
  }
}
