/*
 * Downloads one file per intent on the worker thread, from FROM_URI to TO_PATH. Each run
 * broadcasts DOWNLOADING, then PROGRESS updates, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR. Every broadcast repeats the request's extras, so receivers can match it to their request.
 * Once the service is destroyed, stopped turns true: queued requests are answered CANCELLED, and a
 * running copy stops before its next write. Any failure or cancellation deletes the partly written
 * file.
 */
package com.belvotor.lagumansyurslengkap;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download after another. Its broadcasts carry the
 * extras it was started with.
 */
public class FileDownloader extends WorkerService {
  public FileDownloader() {
    super(false);
  }

  @Override
  void handle(final Intent request) {
    // The executor still runs requests queued before destruction, so each of them gets an answer.
    if (stopped) {
      broadcast(request, "com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.CANCELLED");
      return;
    }
    broadcast(request, "com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADING");
    final File file = new File(request.getStringExtra("com.belvotor.lagumansyurslengkap.extra.TO_PATH"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)
          new URL(request.getStringExtra("com.belvotor.lagumansyurslengkap.extra.FROM_URI")).openConnection();
      final String accept = request.getStringExtra("com.belvotor.lagumansyurslengkap.extra.ACCEPT_HEADER");
      if (accept != null) connection.setRequestProperty("Accept", accept);
      final int status = connection.getResponseCode();
      // Only 2xx counts as success: a 304 or a 404 both end here as ERROR.
      if ((status < 200) || (status > 299))
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
      final String type = connection.getContentType();
      final ArrayList<String> unacceptable =
          request.getStringArrayListExtra("com.belvotor.lagumansyurslengkap.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared: a type like "Audio/MPEG; charset=x" is checked as
      // "audio/mpeg", so the list must hold lowercase entries.
      if ((type != null) && (unacceptable != null) &&
          unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
        throw new IOException("Unacceptable content type " + type);
      // The content length is -1 when the server sends none, and it is passed as TOTAL_BYTES
      // unchanged.
      if (!copy(connection.getInputStream(), file, connection.getContentLengthLong(), request)) {
        file.delete();
        broadcast(request, "com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.CANCELLED");
        return;
      }
      broadcast(request, "com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.DOWNLOADED");
    } catch (IOException e) {
      // Also deletes the file after a failure before anything was written; File.delete simply
      // returns false if the file does not exist yet.
      file.delete();
      final Intent error = new Intent("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.ERROR");
      broadcast(error.putExtras(request).putExtra("com.belvotor.lagumansyurslengkap.extra.ERROR_MESSAGE", e.toString()));
    } finally {
      // Runs on every path, including the cancelled return.
      if (connection != null) connection.disconnect();
    }
  }

  // writes the body to file with progress broadcasts; false when the service is stopped first
  private boolean copy(final InputStream body, final File file, final long total,
                       final Intent request) throws IOException {
    try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
      final byte[] buffer = new byte[8192];
      long done = 0;
      long reported = 0;
      // A read of -1 means end of stream; a read of 0 bytes writes nothing but can still trigger a
      // progress broadcast.
      for (int count; (count = in.read(buffer)) >= 0; ) {
        if (stopped) return false;
        out.write(buffer, 0, count);
        done += count;
        final long now = SystemClock.elapsedRealtime();
        // The first chunk is always reported; after that, at most one report every 250 ms. With
        // reads at t, t+100, t+200 and t+400, reports go out at t and t+400.
        if ((done == count) || (now - reported >= 250)) {
          reported = now;
          final Intent progress = new Intent("com.belvotor.lagumansyurslengkap.FileDownloader.broadcast.PROGRESS");
          broadcast(progress.putExtras(request)
              .putExtra("com.belvotor.lagumansyurslengkap.extra.PROGRESS_BYTES", done)
              .putExtra("com.belvotor.lagumansyurslengkap.extra.TOTAL_BYTES", total));
        }
      }
    }
    return true;
  }

  private void broadcast(final Intent request, final String action) {
    broadcast(new Intent(action).putExtras(request));
  }
}
