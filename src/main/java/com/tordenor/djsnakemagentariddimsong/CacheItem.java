/*
 * Holds one track's cache record as plain public fields that callers read and write directly,
 * starting at NONE with an empty path; empty() gives a fresh record on each call.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * The cache's record of one track: where its file goes, whether it is there, and what is being
 * done with it.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  public String path = "";
  public int progress;

  static CacheItem empty() {
    return new CacheItem();
  }
}
