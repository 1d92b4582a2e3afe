/*
 * Receives a cache record's key with its new state when that state is reported.
 */
package com.tordenor.djsnakemagentariddimsong;

public interface CacheListener {
  void onStatusChanged(String key, CacheItem.CacheState state);
}
