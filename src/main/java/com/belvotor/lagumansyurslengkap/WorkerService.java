/*
 * Runs each start intent through a single-thread executor, so intents are handled one at a time in
 * arrival order, and stops the service after each one with that start's id. Results go out as
 * local broadcasts with the default category. Subclasses implement handle and check stopped to
 * stop early once the service is destroyed.
 */
package com.belvotor.lagumansyurslengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The helper services' common part: a started service that handles its intents one after another
 * on a worker thread and answers through LocalBroadcastManager. One started with
 * startForegroundService is in the foreground from each start until that intent is handled.
 */
abstract class WorkerService extends Service {
  // apart from AudioCacheService's progress notification, which a helper must not remove
  private static final int NOTIFICATION_ID = 1;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final boolean foreground;
  volatile boolean stopped;  // set once the service is destroyed

  WorkerService(final boolean foreground) {
    this.foreground = foreground;
  }

  // handles one intent on the worker thread
  abstract void handle(Intent intent);

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // startForeground is called on every start, before the work is queued, so a start through
    // startForegroundService is answered right away.
    if (foreground) {
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }
    worker.execute(new Runnable() {
      @Override
      public void run() {
        handle(intent);
        if (foreground) stopForeground(true);
        // stopSelf with this start's id stops the service only if no later start has arrived, so
        // intents still queued are kept.
        stopSelf(startId);
      }
    });
    // Not restarted after being killed; a lost intent is not delivered again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    stopped = true;
    // shutdown takes no new work but still runs queued intents, which then see stopped set to
    // true.
    worker.shutdown();
    super.onDestroy();
  }

  final void broadcast(final Intent result) {
    // The default category is added to every result.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
