/*
 * Receives a RemoteTrackInfoTask's outcome on the main thread: the parsed status, or an error code
 * with the uri.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * Answer of a live stream's status lookup.
 */
public interface TrackInfoCallback {
  void onTaskFinished(DownloadResult result);

  /**
   * Codes -1 (the page could not be fetched) and -3 (it isn't a status page) carry the stream's
   * uri as the message.
   */
  void onError(String message, int code);
}
