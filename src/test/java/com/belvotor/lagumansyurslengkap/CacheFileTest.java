/*
 * Tests saving and loading whole cache files through the service's SAVE_CACHE and LOAD_CACHE
 * commands and the helper services they start. It checks which file becomes current, that a newer
 * load overrides the result of an older one, that merges keep live records, and how missing files
 * and unchanged caches are handled. The last test follows a download that finishes after its cache
 * file was swapped out, and checks that the file it started from is updated.
 */
package com.belvotor.lagumansyurslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest extends ServiceHost {
  static final String ONE = "http://songs.example/one.mp3";
  static final String TWO = "http://songs.example/two.mp3";

  // the app's cache file filename holding a cached record of each URI
  File saved(final String filename, final String... URIs) throws Exception {
    final AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    for (final String URI : URIs) map.setCached(URI, true);
    map.save(app.getFileStreamPath(filename));
    return app.getFileStreamPath(filename);
  }

  static AudioCacheMap read(final File file) throws Exception {
    final AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    map.load(file);
    return map;
  }

  @Test
  public void saveWritesRecordsToFile() throws Exception {
    final AudioCacheService service = startCache();
    service.setCached(ONE, true);
    service.setState(TWO, CacheItem.CacheState.ERROR);

    service.onStartCommand(command("SAVE_CACHE").putExtra(extra("FILENAME"), "songs"), 0, 2);
    runNext(AudioCacheSaver.class);
    assertEquals("songs", await("SAVED").getStringExtra(extra("FILENAME")));
    final AudioCacheMap records = read(app.getFileStreamPath("songs"));
    assertTrue(records.isCached(ONE));
    assertEquals(CacheItem.CacheState.ERROR, records.getItem(TWO).state);
  }

  @Test
  public void loadMakesFileCurrent() throws Exception {
    saved("songs", ONE, TWO);
    final AudioCacheService service = startCache();
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "songs"), 0, 2);
    runNext(AudioCacheLoader.class);

    assertEquals("songs", await("LOADED").getStringExtra(extra("FILENAME")));
    assertEquals("songs", service.currentFilename);
    assertTrue(service.isCached(ONE));
    assertTrue(service.isCached(TWO));
  }

  @Test
  public void onlyTheLatestLoadIsApplied() throws Exception {
    saved("a", ONE);
    saved("b", TWO);
    final AudioCacheService service = startCache();
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "a"), 0, 2);
    final Intent first = nextStarted(AudioCacheLoader.class);
    // This change marks the live cache as changed before the next load is requested.
    service.setState(TWO, CacheItem.CacheState.QUEUED);
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "b"), 0, 3);
    // the first result for "a" comes after "b" was asked for, and is dropped
    final AudioCacheLoader loader = run(AudioCacheLoader.class, first);
    waitFor(() -> shadowOf(loader).isStoppedBySelf());
    assertFalse(received("LOADED"));

    // asked for again, "a" is loaded, and the result for "b" is dropped
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "a"), 0, 4);
    // Two loader starts are queued, "b" and then "a"; both run, and only the result for the
    // request made last is applied.
    runNext(AudioCacheLoader.class);
    runNext(AudioCacheLoader.class);
    assertEquals("a", await("LOADED").getStringExtra(extra("FILENAME")));
    assertEquals("a", service.currentFilename);
    assertTrue(service.isCached(ONE));
    // TWO was cached only in "b", whose result was dropped, so it is not cached now.
    assertFalse(service.isCached(TWO));
  }

  @Test
  public void mergeJoinsOlderFileAndDeletesIt() throws Exception {
    final File older = saved("older", ONE);
    final AudioCacheService service = startCache();
    service.setState(TWO, CacheItem.CacheState.QUEUED);
    run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
        .putExtra(extra("FILENAME"), "older").putExtra(extra("MERGE_AND_DELETE"), true));

    assertEquals("older", await("LOADED").getStringExtra(extra("FILENAME")));
    assertTrue(service.isCached(ONE));
    // The live QUEUED record of TWO survives the merge, and the older file's ONE record is added
    // next to it.
    assertEquals(CacheItem.CacheState.QUEUED, service.getItem(TWO).state);
    waitFor(() -> !older.exists());
  }

  @Test
  public void missingFilesAndUnchangedCache() throws Exception {
    final AudioCacheService service = startCache();
    service.onStartCommand(command("SAVE_CACHE").putExtra(extra("FILENAME"), "songs")
        .putExtra(extra("ONLY_IF_CHANGED"), true), 0, 2);
    // A save asked for only if the cache changed starts no helper when nothing has changed.
    assertNull(shadowOf(app).getNextStartedService());

    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "absent"), 0, 3);
    runNext(AudioCacheLoader.class);
    await("ERROR");
    assertFalse(received("LOADED"));

    run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
        .putExtra(extra("FILENAME"), "gone").putExtra(extra("MERGE_AND_DELETE"), true));
    // A merge of a file that does not exist ends up recorded as not found.
    waitFor(() -> AudioCacheService.isNotFound(app, "gone"));
  }

  @Test
  public void downloadForFormerCacheFileUpdatesThatFile() throws Exception {
    saved("a");
    saved("b");
    final AudioCacheService service = startCache();
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "a"), 0, 2);
    runNext(AudioCacheLoader.class);
    await("LOADED");
    final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    final String song = startServer() + "/song.mp3";
    service.download(song, false, true, play);
    final Intent download = nextStarted(FileDownloader.class);

    // "b" becomes current once "a", changed, is saved
    service.onStartCommand(command("LOAD_CACHE").putExtra(extra("FILENAME"), "b"), 0, 3);
    final Intent save = nextStarted(AudioCacheSaver.class);
    assertNull(shadowOf(app).peekNextStartedService());
    run(AudioCacheSaver.class, save);
    await("SAVED");
    runNext(AudioCacheLoader.class);
    await("LOADED");
    assertEquals("b", service.currentFilename);
    // The download has not finished yet, so the saved "a" does not have the song.
    assertFalse(read(app.getFileStreamPath("a")).isCached(song));

    run(FileDownloader.class, download);
    await("DOWNLOADED");
    nextStarted(AudioCacheSaver.class);
    // With "b" now current, finishing the download saves "b" and starts the updater for "a", the
    // file that was current when the download began.
    runNext(AudioCacheUpdater.class);
    await("DOWNLOADED");
    final AudioCacheMap records = read(app.getFileStreamPath("a"));
    assertTrue(records.isCached(song));
    // The updated "a" records the same path for the song as the live cache does.
    assertEquals(service.getCachePath(song), records.getCachePath(song));
    // The autoplay intent is expected to be sent twice by the end of the test.
    assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
  }
}
