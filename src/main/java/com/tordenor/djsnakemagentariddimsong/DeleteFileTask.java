/*
 * Deletes the given paths on a background thread and hands the combined result to a callback on
 * the main thread.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteFileCallback {
    void onDeleteFinished(boolean success);
  }

  private final DeleteFileCallback callback;

  public DeleteFileTask(final DeleteFileCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean success = true;
    for (final String path : paths) {
      // &= still calls delete for every path after a failure; the result is true only if every
      // delete returned true, and true when no paths are given.
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    callback.onDeleteFinished(success);
  }
}
