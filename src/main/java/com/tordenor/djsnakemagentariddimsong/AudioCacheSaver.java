/*
 * IntentService that writes the AudioCacheMap from the AUDIO_CACHE extra as JSON into the private
 * app file named by FILENAME, replacing what was there. It broadcasts SAVED or ERROR, echoing the
 * file name.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map to the named file in the app's files folder and answers SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  private static final String PACKAGE = "com.tordenor.djsnakemagentariddimsong";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
    // getParcelableExtra rebuilds the map through AudioCacheMap.CREATOR from its JSON string.
    final AudioCacheMap cache = intent.getParcelableExtra(PACKAGE + ".extra.AUDIO_CACHE");
    final Intent answer = new Intent();
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(PACKAGE + ".extra.FILENAME", fileName);
    try {
      // The writer is closed in finally, so a failed write still releases the file; SAVED is set
      // only after the close succeeds.
      final Writer writer = new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE), "UTF-8");
      try {
        writer.write(cache.toJson().toString());
      } finally {
        writer.close();
      }
      answer.setAction(PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      answer.setAction(PACKAGE + ".AudioCacheSaver.broadcast.ERROR");
    }
    sendBroadcast(answer);
  }
}
