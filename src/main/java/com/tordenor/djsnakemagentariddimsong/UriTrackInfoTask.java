/*
 * Reads title, album, artist and year from a track uri on a background thread and hands them to
 * the callback on the main thread; a failure gives four nulls.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its uri.
 */
public class UriTrackInfoTask extends TrackInfoTask<String, String[]> {
  private final TagInfoCallback callback;

  public UriTrackInfoTask(final TagInfoCallback callback) {
    this.callback = callback;
  }

  /**
   * Title, album, artist and year.
   */
  static String[] readTags(final MediaMetadataRetriever retriever) {
    return new String[]{
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
  }

  @Override
  protected String[] doInBackground(final String... uris) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // A source that can't be opened or read gives four nulls, so onPostExecute always has four
      // entries to index.
      return new String[4];
    } finally {
      try {
        // Runs in every case; release is declared to throw IOException here, and the exception is
        // only logged.
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(final String[] tags) {
    callback.onTaskFinished(tags[0], tags[1], tags[2], tags[3]);
  }
}
