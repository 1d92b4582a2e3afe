/*
 * Reads the stored player type by its enum name from private preferences and falls back to STREAM;
 * a stored name that is no constant makes valueOf throw IllegalArgumentException.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;

final class PodcastPreferences {
  private PodcastPreferences() {
  }

  static PlayerType getPlayerType(final Context context) {
    return PlayerType.valueOf(context.getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.PodcastPreferences", Context.MODE_PRIVATE)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
