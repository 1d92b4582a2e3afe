/*
 * Holds a live stream's status fields; empty() stands for no status, with all numbers zero and an
 * empty title.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * A live stream's status: its server's 7.html page, "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class DownloadResult {
  private static final DownloadResult EMPTY = new DownloadResult();

  public int currentListeners;
  /** Non-zero when the stream is online. */
  public int streamStatus;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  public String songTitle = "";

  /**
   * Always returns the one shared instance, so writing to its public fields changes every later
   * empty() result.
   */
  static DownloadResult empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
