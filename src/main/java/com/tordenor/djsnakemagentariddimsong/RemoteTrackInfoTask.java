/*
 * Looks up a live stream's status off the main thread. doInBackground fetches the page beside the
 * stream uri, strips its markup and parses seven comma-separated fields into a DownloadResult, or
 * else returns an Integer code. onPostExecute then sends that object to the callback's success or
 * error method on the main thread. The uri field carries the requested uri from the background
 * step to the error report.
 */
package com.tordenor.djsnakemagentariddimsong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html beside the stream) into a DownloadResult.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, Object> {
  private final TrackInfoCallback callback;
  private String uri;

  public RemoteTrackInfoTask(final TrackInfoCallback callback) {
    this.callback = callback;
  }

  /**
   * Gives the DownloadResult, or the Integer error code.
   */
  @Override
  protected Object doInBackground(final String... uris) {
    uri = uris[0];
    final String body;
    try {
      final HttpURLConnection connection =
          (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        // A status other than 200 gives -1, as a failed fetch does; a connect or read lasting over
        // 10 seconds throws into the -1 branch below.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return -1;
        }
        final BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), "UTF-8"));
        final StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          text.append(line);
        }
        reader.close();
        // Lines are joined with no separator and every tag is removed, so
        // <html><body>12,1,30</body></html> leaves 12,1,30.
        body = text.toString().replaceAll("<[^>]*>", "").trim();
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      return -1;
    }
    // The limit of 7 keeps commas inside the song title: 12,1,30,100,8,128,Artist, Song yields the
    // title Artist, Song.
    final String[] fields = body.split(",", 7);
    if (fields.length < 7) {
      return -3;
    }
    try {
      final DownloadResult result = new DownloadResult();
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.streamStatus = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
      result.songTitle = fields[6].trim();
      return result;
    } catch (NumberFormatException e) {
      return -3;
    }
  }

  @Override
  protected void onPostExecute(final Object result) {
    if (result instanceof DownloadResult) {
      callback.onTaskFinished((DownloadResult) result);
    } else {
      callback.onError(uri, (Integer) result);
    }
  }
}
