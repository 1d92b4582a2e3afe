/*
 * Declares the per-track cache operations, keyed by track uri: getting and setting each record's
 * state, progress, path and downloaded flag, mapping between a key and its file path, and
 * registering a CacheListener for state changes.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * The audio cache: a record per track uri (the key).
 */
public interface CacheLoadTask {
  CacheItem getItem(String key);

  String getCacheDirPath();

  void setListener(CacheListener listener);

  void setProgress(String key, int progress);

  /**
   * Sets progress and state together in one call.
   */
  void setProgressAndState(String key, int progress, CacheItem.CacheState state);

  void setState(String key, CacheItem.CacheState state);

  void setPath(String key, String path);

  void setDownloaded(String key, boolean downloaded);

  boolean hasItem(String key);

  /** True when the track's file has been downloaded. */
  boolean isCached(String key);

  CacheItem.CacheState getState(String key);

  String getPath(String key);

  /** The key whose file is at path, or "". */
  String getAlias(String path);

  /** Where the track's file goes in the cache folder. */
  String createPath(String key);
}
