/*
 * Robolectric tests for AudioCacheService's download path, run against the local HTTP server that
 * ServiceHost provides. Each test starts the cache service and hands it download requests. It then
 * builds by hand the FileDownloader services the cache asked to start, and waits on the AudioCache
 * broadcasts that ServiceHost records. Started services only run when the test builds them, so the
 * test decides their order. The first test covers two autoplay downloads; the second covers the
 * already-cached shortcut, three kinds of failed download and having no network.
 */
package com.belvotor.lagumansyurslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServiceHost {
  private String base;

  @Before
  public void serve() throws Exception {
    base = startServer();
  }

  @Test
  public void downloadIntentsFetchIntoCache() throws Exception {
    final AudioCacheService service = startCache();
    final List<CharSequence> shown = new ArrayList<>();
    final NotificationManager notifications =
        (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    final IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
    // An intent is only delivered when every one of its categories is in the filter, so this lets
    // broadcasts that carry the default category match.
    progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        shown.add(progress.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }, progressFilter);
    final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    final String[] songs = {base + "/a/one.mp3", base + "/b/two.mp3"};
    for (final String song : songs) {
      // Both requests reach the same running service before any downloader has run.
      service.onStartCommand(command("DOWNLOAD").putExtra(extra("FROM_URI"), song)
          .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), play), 0, 2);
    }

    // The downloaders run in the reverse of their start order, so neither download may depend on
    // the other finishing first.
    final Intent first = nextStarted(FileDownloader.class);
    run(FileDownloader.class, nextStarted(FileDownloader.class));
    run(FileDownloader.class, first);
    // Each await removes the broadcast it finds, so the second call needs a second DOWNLOADED.
    for (int i = 0; i < 2; i++) await("DOWNLOADED");
    for (final String song : songs) {
      final File file = new File(service.getCachePath(song));
      assertEquals(new File(service.getDirectory()), file.getParentFile());
      // For example, base + "/a/one.mp3" minus base gives "/a/one.mp3", which is exactly what the
      // server wrote.
      assertArrayEquals(song.substring(base.length()).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
      assertTrue(service.isCached(song));
      assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(song).state);
    }
    assertTrue(received("STATUS_CHANGE"));
    assertTrue(shown.toString(), shown.contains("one.mp3"));
    // One "play" broadcast is expected per autoplay request.
    assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void failedDownloadsAndCachedItems() throws Exception {
    final AudioCacheService service = startCache();
    final String cached = base + "/cached.mp3";
    // Builds a cache entry by hand: an empty file at the temp path, mapped to the URL and marked
    // cached.
    new File(service.getDirectory()).mkdirs();
    assertTrue(new File(service.cacheMap.getTempPath(cached)).createNewFile());
    service.cacheMap.setPath(cached, service.cacheMap.getTempPath(cached));
    service.setCached(cached, true);
    assertTrue(service.download(cached));
    assertEquals(cached, await("ALREADY_IN_CACHE").getStringExtra(extra("FROM_URI")));
    // A cached hit must not start a foreground notification.
    assertNull(shadowOf(service).getLastForegroundNotification());

    // Three ways to fail: an HTML content type, a 404 status, and a body cut off mid-stream.
    for (final String failing : new String[] {base + "/page.html", base + "/missing/song.mp3", base + "/cut/song.mp3"}) {
      assertTrue(service.download(failing));
      runNext(FileDownloader.class);
      final String message = await("ERROR").getStringExtra(extra("ERROR_MESSAGE"));
      // Only the 404 case must name the status; the message is shown if the assertion fails.
      assertTrue(message, !failing.contains("/missing/") || message.contains("404"));
      // A failed download must leave no file at its cache path.
      assertFalse(new File(service.getCachePath(failing)).exists());
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(failing).state);
      assertTrue(shadowOf(service).isForegroundStopped());
    }

    final ConnectivityManager connectivity =
        (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info, download refuses at once and returns false.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(service.download(base + "/offline.mp3"));
  }
}
