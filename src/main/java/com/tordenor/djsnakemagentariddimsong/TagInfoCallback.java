/*
 * Called once per lookup, with the tags in title, album, artist, year order.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * Answer of a track's tag lookup; a tag the track lacks is null.
 */
public interface TagInfoCallback {
  void onTaskFinished(String title, String album, String artist, String year);
}
