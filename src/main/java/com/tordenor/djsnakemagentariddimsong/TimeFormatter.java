/*
 * Formats milliseconds as minutes and seconds; 125999 gives 2:05, and minutes never wrap, so an
 * hour is 60:00.
 */
package com.tordenor.djsnakemagentariddimsong;

import java.util.Locale;

final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Milliseconds as "m:ss"; a negative time gives "0:00".
   */
  static String format(final int millis) {
    final int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
