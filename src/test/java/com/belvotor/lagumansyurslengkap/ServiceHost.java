/*
 * Gives each Robolectric test a fresh state, a loopback HTTP server and helpers that drive
 * services by hand. Before each test it clears two static singletons and registers a receiver that
 * appends every listed AudioCache broadcast to broadcasts. LocalBroadcastManager delivers through
 * the main looper, so await and received idle that looper before they read the list. Services that
 * the code starts are only queued by Robolectric. Tests take them with nextStarted and create them
 * with run, so they choose the order. The server is stopped after each test.
 */
package com.belvotor.lagumansyurslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: it starts the services that the code asks for, as Android would,
 * and records what AudioCacheService broadcasts.
 */
abstract class ServiceHost {
  static final String PREFIX = "com.belvotor.lagumansyurslengkap.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;

  @Before
  public void newProcess() throws Exception {
    // the process-wide state of an earlier test is gone
    for (final Field field : new Field[] {
        LocalBroadcastManager.class.getDeclaredField("mInstance"),
        AudioCacheService.class.getDeclaredField("cacheMaps")}) {
      // Required because these fields are not public; the null target in set works because the
      // fields are static.
      field.setAccessible(true);
      field.set(null, null);
    }
    final IntentFilter filter = new IntentFilter();
    // An action missing from this list never reaches broadcasts, so awaiting it would time out.
    for (final String action : new String[] {"LOADED", "DELETED", "DOWNLOADED", "DOWNLOADING",
        "SAVED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "CANCELLED", "ERROR"}) {
      filter.addAction(PREFIX + "AudioCache.broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  // a server on this machine that answers a path with its own text: audio, but html for *.html,
  // 404 under /missing/, and a body cut short under /cut/
  String startServer() throws IOException {
    // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final byte[] body = path.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // A length of 0 sends the body chunked, so its end is only marked when the exchange closes.
      // For /cut/ the handler throws first, so the body never gets a proper end.
      exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, 0);
      exchange.getResponseBody().write(body);
      exchange.getResponseBody().flush();
      if (path.startsWith("/cut/")) throw new IOException("connection cut");
      exchange.close();
    });
    server.start();
    // The real port is read back, since port 0 was requested.
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // The null check covers tests that never started a server.
    if (server != null) server.stop(0);
  }

  static String extra(final String name) {
    return PREFIX + "extra." + name;
  }

  Intent command(final String action) {
    return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
  }

  AudioCacheService startCache() {
    // Uses startId 1; DownloadTest passes 2 for the commands it sends later.
    return Robolectric.buildService(AudioCacheService.class, command("START")).create()
        .startCommand(0, 1).get();
  }

  // the next service that the code started, which must be of type
  Intent nextStarted(final Class<? extends Service> type) {
    // Each call pops the oldest queued start, and returns null once the queue is empty.
    final Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("no service started", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  <T extends Service> T run(final Class<T> type, final Intent intent) {
    // Builds a new service instance for every call and delivers the intent with startId 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
  }

  <T extends Service> T runNext(final Class<T> type) {
    return run(type, nextStarted(type));
  }

  void waitFor(final BooleanSupplier condition) throws InterruptedException {
    // Tries up to 1000 rounds with a 10 ms pause, about ten seconds, before failing.
    for (int i = 0; i < 1000; i++) {
      // Idling first runs work posted to the main looper, such as local broadcast delivery, before
      // the check.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }

  // waits for AudioCacheService's next broadcast of action, and takes it
  Intent await(final String action) throws InterruptedException {
    // A one-element array, because the lambda cannot assign to a local variable.
    final Intent[] found = new Intent[1];
    waitFor(() -> {
      for (final Intent intent : broadcasts) {
        if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
          // Returning right after the removal ends the loop before the changed list is iterated
          // again. The oldest matching broadcast is the one taken.
          broadcasts.remove(intent);
          found[0] = intent;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  boolean received(final String action) {
    // Idles once without waiting, and leaves the list unchanged.
    shadowOf(Looper.getMainLooper()).idle();
    return broadcasts.stream().anyMatch(b -> b.getAction().equals(PREFIX + "AudioCache.broadcast." + action));
  }
}
