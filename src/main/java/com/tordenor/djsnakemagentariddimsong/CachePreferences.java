/*
 * Gates caching and the download queue on shared storage being mounted; the queue depends on the
 * cache, which depends on storage, so all three checks give the same answer.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.Environment;

/**
 * The cache lives on shared storage, so caching and queued downloads need it mounted.
 */
final class CachePreferences {
  private CachePreferences() {
  }

  static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  static boolean isCacheEnabled() {
    return isStorageAvailable();
  }

  static boolean isQueueEnabled() {
    return isCacheEnabled();
  }
}
