/*
 * Runs a task every 500 ms, from start until stop, on the looper of the thread that built the
 * timer.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class BlinkTimer {
  private static final int INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler();
  private final Runnable tick;
  private boolean running;

  BlinkTimer(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        task.run();
        // Each run reposts itself; stop's removeCallbacks drops the pending post.
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  void start() {
    // The guard keeps a second start from queueing a second tick chain.
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MILLIS);
    }
  }

  void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
