/*
 * Deletes one file on an AsyncTask background thread and passes whether that worked to an optional
 * callback on the main thread. AudioCacheMap uses it to remove the files of evicted records.
 */
package com.belvotor.lagumansyurslengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path it is executed with, off the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    // called on the main thread
    void onResult(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    // Only the first path is used; File.delete returns false for a missing file or a non-empty
    // directory.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    // A null callback means the result is simply dropped.
    if (callback != null) callback.onResult(success);
  }
}
