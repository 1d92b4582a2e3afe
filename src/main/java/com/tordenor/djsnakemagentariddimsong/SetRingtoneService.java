/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from extras and opens the track's bytes. It then writes them through the media store
 * into the shared folder matching the type and sets the resulting content uri as the system
 * default. Any IOException or RuntimeException on the way turns the answer into ERROR; either way
 * exactly one broadcast goes out per intent.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset from the playlist's audio folder, its downloaded file, or else the
 * file at its uri) to shared storage, registers it and makes it the default sound of
 * RINGTONE_TYPE. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Prefixes both the extra keys read here and the actions of the answer broadcast.
   */
  private static final String PREFIX = "com.tordenor.djsnakemagentariddimsong.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type falls back to ringtone, which also picks the Ringtones folder below.
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    final Intent answer = new Intent();
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
          : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
          : Environment.DIRECTORY_RINGTONES;
      final InputStream input;
      final String name;
      if (item.isAsset()) {
        // A non-empty folder goes before the asset name, so folder audio with uri tone_g4.wav
        // opens audio/tone_g4.wav.
        input = getAssets().open(((folder != null) && (folder.length() > 0))
            ? folder + "/" + item.uri : item.uri);
        name = item.uri;
      } else {
        final File downloaded = new File(new AudioCacheMap().createPath(item.uri));
        // The downloaded copy is preferred; otherwise the bytes are streamed from the uri, but the
        // file name still comes from the cache path.
        input = downloaded.exists() ? new FileInputStream(downloaded)
            : new URL(item.uri).openStream();
        name = downloaded.getName();
      }
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Exactly one of the three flags is true, the one matching the requested type.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
          type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      final Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the media store takes no path: it places the file in the folder and
        // the copy is written through it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri skips the copy and is reported as a failure by the check below.
        if (uri != null) {
          copy(input, getContentResolver().openOutputStream(uri));
        }
      } else {
        // Before Android 10 the file is written first and then registered by its path in DATA.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        copy.getParentFile().mkdirs();
        copy(input, new FileOutputStream(copy));
        values.put(MediaStore.MediaColumns.DATA, copy.getPath());
        uri = getContentResolver()
            .insert(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), values);
      }
      if (uri == null) {
        throw new IOException("Unable to register " + name);
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      answer.setAction(PREFIX + "RINGTONE_SET");
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      answer.setAction(PREFIX + "ERROR");
    }
    sendBroadcast(answer);
  }

  /**
   * Copies in 8 KB chunks until the end of the stream and closes both streams even when a read or
   * write fails, so callers hand over both streams.
   */
  private static void copy(final InputStream input, final OutputStream output)
      throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    } finally {
      output.close();
      input.close();
    }
  }
}
