/*
 * Tests AudioCacheService through its bound API and its commands: the notification channel exists,
 * status changes reach both the listener and a STATUS_CHANGE broadcast, records past the cache
 * size are evicted with their files, and DELETE works or fails depending on whether the file can
 * be removed.
 */
package com.belvotor.lagumansyurslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceHost {
  static final String SONG = "http://songs.example/album/song.mp3";

  // a cached record of SONG whose file is path
  static File cachedSong(final AudioCacheService service, final String path) throws Exception {
    final File file = new File(path);
    file.getParentFile().mkdirs();
    file.createNewFile();
    service.cacheMap.setPath(SONG, path);
    service.setCached(SONG, true);
    return file;
  }

  @Test
  public void startedAndBoundServiceGivesItsApi() throws Exception {
    final AudioCacheService service = startCache();
    final NotificationManager notifications =
        (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(notifications.getNotificationChannel("audio_cache"));

    @SuppressWarnings("unchecked")
    final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>)service.onBind(command("START"))).getService();
    final List<String> changes = new ArrayList<>();
    api.setStatusListener((file, state) -> changes.add(file + " " + state));
    api.setProgress(SONG, 40, CacheItem.CacheState.DOWNLOADING);

    // The listener is called once, for the state; the progress of 40 is only visible through
    // getItem.
    assertEquals(List.of(SONG + " DOWNLOADING"), changes);
    final Intent change = await("STATUS_CHANGE");
    assertEquals(SONG, change.getStringExtra(extra("FILE")));
    assertEquals("DOWNLOADING", change.getStringExtra(extra("STATUS")));
    assertTrue(api.isTracked(SONG));
    assertEquals(40, api.getItem(SONG).progress);
    assertEquals("song.mp3", api.getFileName(SONG));
    assertEquals(new File(api.getDirectory(), "song.mp3").getPath(), service.cacheMap.getTempPath(SONG));
  }

  @Test
  public void mapOverItsSizeDeletesEldestCachedFile() throws Exception {
    final AudioCacheService service = startCache();
    final File eldest = cachedSong(service, service.cacheMap.getTempPath(SONG));
    // Together with SONG, the loop puts cacheSize()+1 records, so exactly one record is evicted:
    // SONG, the eldest. uri0 stays.
    for (int i = 0; i < AudioCacheService.cacheSize(); i++) service.cacheMap.setPath("uri" + i, "");

    final Intent deleted = await("DELETED");
    assertEquals(SONG, deleted.getStringExtra(extra("FROM_URI")));
    assertFalse(eldest.exists());
    assertFalse(service.isTracked(SONG));
    assertTrue(service.isTracked("uri0"));
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception {
    final AudioCacheService service = startCache();
    final File file = cachedSong(service, service.cacheMap.getTempPath(SONG));
    service.setState(SONG, CacheItem.CacheState.DOWNLOADED);

    service.onStartCommand(command("DELETE").putExtra(extra("FROM_URI"), SONG), 0, 2);
    final Intent deleted = await("DELETED");
    assertEquals(SONG, deleted.getStringExtra(extra("FROM_URI")));
    // The DELETED broadcast names both the URI and the path of the file that was removed.
    assertEquals(file.getPath(), deleted.getStringExtra(extra("TO_PATH")));
    assertFalse(file.exists());
    assertFalse(service.isCached(SONG));
    // After a delete, the record stays tracked but is reset to not cached and READY.
    assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
  }

  @Test
  public void deleteFailsForUndeletableFileAndUncachedUri() throws Exception {
    final AudioCacheService service = startCache();
    // A URI with no cached record is refused at once.
    assertFalse(service.delete(SONG));

    final File folder = new File(service.getDirectory(), "folder.mp3");
    cachedSong(service, new File(folder, "inside").getPath());
    service.cacheMap.setPath(SONG, folder.getPath());
    // The path now points at a folder that contains a file, so File.delete fails. The request
    // itself is accepted, but it ends in an ERROR naming that path, and the record stays cached.
    assertTrue(service.delete(SONG));
    final Intent error = await("ERROR");
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                 error.getStringExtra(extra("ERROR_MESSAGE")));
    assertTrue(service.isCached(SONG));
    assertFalse(received("DELETED"));
  }
}
