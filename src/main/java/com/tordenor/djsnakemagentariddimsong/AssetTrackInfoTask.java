/*
 * Background task that opens a shipped track's descriptor range in a MediaMetadataRetriever and
 * reads four tags with UriTrackInfoTask.readTags. It hands them to the callback in onPostExecute
 * as title, album, artist and year.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
  private final TagInfoCallback callback;

  public AssetTrackInfoTask(final TagInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
    final AssetFileDescriptor descriptor = descriptors[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
          descriptor.getLength());
      return UriTrackInfoTask.readTags(retriever);
    } catch (RuntimeException e) {
      // A retriever failure still yields four slots, all null, so onPostExecute can index 0 to 3
      // and the callback gets null fields.
      return new String[4];
    } finally {
      // Release and close run on success and on failure alike.
      try {
        retriever.release();
        descriptor.close();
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
