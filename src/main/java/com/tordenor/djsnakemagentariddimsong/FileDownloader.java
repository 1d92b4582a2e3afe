/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each one by
 * broadcast. Data is written to TO_PATH plus ".part" and renamed only when complete, and an
 * existing TO_PATH is reported DOWNLOADED unless OVERWRITE is set. A CANCEL reaches a running copy
 * through the synchronized cancelled set: onStartCommand adds the uri on the main thread, the copy
 * loop removes it when it stops, and the queued CANCEL intent later clears any leftover entry.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It answers DOWNLOADING, then
 * DOWNLOADED, CANCELLED (after a CANCEL for that uri) or ERROR with ERROR_MESSAGE. An answer of
 * one of the UNACCEPTABLE_MIME_TYPES is refused.
 */
public class FileDownloader extends IntentService {
  private static final String PACKAGE = "com.tordenor.djsnakemagentariddimsong";
  private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A CANCEL is taken here, on the main thread, so it reaches the running download.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra(PACKAGE + ".extra.FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fromUri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
    // The entry is cleared when the CANCEL itself is dequeued, so it can't cancel a later download
    // of the same uri.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.remove(fromUri);
      return;
    }
    final String toPath = intent.getStringExtra(PACKAGE + ".extra.TO_PATH");
    final File file = new File(toPath);
    final File partFile = new File(toPath + ".part");
    final boolean autoplay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
    try {
      // An existing file skips the network entirely and goes straight to DOWNLOADED, with no
      // DOWNLOADING sent first.
      if (!file.exists() || intent.getBooleanExtra(PACKAGE + ".extra.OVERWRITE", false)) {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // These are 10 s limits on connecting and on each read; a timeout surfaces as an
        // IOException and so as an ERROR broadcast.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        final String accept = intent.getStringExtra(PACKAGE + ".extra.ACCEPT_HEADER");
        if (accept != null) {
          connection.setRequestProperty("Accept", accept);
        }
        try {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
          }
          final String mimeType = connection.getContentType();
          final ArrayList<String> refused =
              intent.getStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES");
          if ((mimeType != null) && (refused != null)) {
            for (final String type : refused) {
              // This is a prefix match on the lowercased type, so a refused entry of "text/" also
              // refuses "text/html; charset=UTF-8"; refused entries must be lowercase to match
              // anything.
              if (mimeType.toLowerCase().startsWith(type)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
              }
            }
          }
          send("DOWNLOADING", fromUri, toPath, autoplay, null);
          file.getParentFile().mkdirs();
          final InputStream input = connection.getInputStream();
          final OutputStream output = new FileOutputStream(partFile);
          try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
              // Cancel is checked only after each read returns, so a stalled read delays it by up
              // to the read timeout; the part file is deleted and nothing is renamed.
              if (cancelled.remove(fromUri)) {
                output.close();
                partFile.delete();
                send("CANCELLED", fromUri, toPath, autoplay, null);
                // Returning here still runs both finally blocks, closing the streams and
                // disconnecting.
                return;
              }
              output.write(buffer, 0, count);
            }
          } finally {
            output.close();
            input.close();
          }
        } finally {
          connection.disconnect();
        }
        // The rename runs only after the streams are closed, so TO_PATH appears only with its full
        // contents.
        if (!partFile.renameTo(file)) {
          throw new IOException("Unable to write " + toPath);
        }
      }
      send("DOWNLOADED", fromUri, toPath, autoplay, null);
    } catch (IOException e) {
      // Removes any partial file left by a failed copy or rename before reporting the error.
      partFile.delete();
      send("ERROR", fromUri, toPath, autoplay, e.getMessage());
    }
  }

  private void send(final String name, final String fromUri, final String toPath,
                    final boolean autoplay, final String errorMessage) {
    // The action is PACKAGE + ".FileDownloader.broadcast." + name, so a finished download is
    // announced as ".broadcast.DOWNLOADED"; AUTOPLAY is passed back unchanged for the receiver.
    final Intent answer = new Intent(PACKAGE + ".FileDownloader.broadcast." + name);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(PACKAGE + ".extra.FROM_URI", fromUri);
    answer.putExtra(PACKAGE + ".extra.TO_PATH", toPath);
    answer.putExtra(PACKAGE + ".extra.AUTOPLAY", autoplay);
    if (errorMessage != null) {
      answer.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", errorMessage);
    }
    sendBroadcast(answer);
  }
}
