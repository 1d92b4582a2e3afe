/*
 * IntentService that loads an AudioCacheMap as JSON from a private app file on its worker thread
 * and broadcasts the result. The FILENAME extra names the file and is echoed on the answer, so a
 * receiver can match the answer to its request. The map travels as a Parcelable extra under
 * AUDIO_CACHE, in the format AudioCacheSaver writes.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache map from the named file in the app's files folder and answers LOADED with it,
 * or ERROR. A file that isn't there yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
  private static final String PACKAGE = "com.tordenor.djsnakemagentariddimsong";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
    final Intent answer = new Intent();
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(PACKAGE + ".extra.FILENAME", fileName);
    // An unreadable file, invalid JSON or a record missing a field all end in the ERROR action,
    // without an AUDIO_CACHE extra.
    try {
      answer.putExtra(PACKAGE + ".extra.AUDIO_CACHE", read(fileName));
      answer.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      answer.setAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
    }
    sendBroadcast(answer);
  }

  private AudioCacheMap read(final String fileName) throws IOException, JSONException {
    final BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"));
    } catch (FileNotFoundException e) {
      return new AudioCacheMap();
    }
    try {
      final StringBuilder text = new StringBuilder();
      String line;
      // Lines are joined without separators; the JSON parser does not need the line breaks.
      while ((line = reader.readLine()) != null) {
        text.append(line);
      }
      return AudioCacheMap.fromJson(new JSONObject(text.toString()));
    } finally {
      reader.close();
    }
  }
}
