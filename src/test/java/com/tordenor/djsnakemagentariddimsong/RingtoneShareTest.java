/*
 * Exercises Audio314561 and Audio314571 under Robolectric by building a list row's context menu
 * and selecting its entries by group id. Results are read back through RingtoneManager's default
 * URIs, the MediaStore DATA column, the copied files on external storage, the broadcasts whose
 * action starts with SET, and the ACTION_SEND intents the screens start. Storage permission is
 * granted before every test, and permission answers are fed back the way Activity routes them.
 * Each test relaunches per screen, which replaces host and screen, so every helper must run after
 * launch.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound through the context menu, the
 * permission answers on the way, and sharing a track or what plays, on Audio314561 and
 * Audio314571.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
  /**
   * Prefix of the answer actions; answers() counts any action starting with it, while the
   * assertions append RINGTONE_SET or ERROR to it.
   */
  private static final String SET = "com.tordenor.djsnakemagentariddimsong.SetRingtoneService.";
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * Both screens run through every loop; row 0's asset differs per screen, chosen by the ternaries
   * below.
   */
  private static final List<Class<? extends Activity>> SCREENS =
      Arrays.<Class<? extends Activity>>asList(Audio314561.class, Audio314571.class);
  /**
   * Replaced by each launch, so the helpers always act on the most recently launched screen.
   */
  private AppHost host;
  private Activity screen;

  @Before
  public void storage() {
    // Reports external storage as mounted, since the set tests copy files into its shared folders.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Granted for every test; the denial test revokes it itself.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
  }

  private Activity launch(final Class<? extends Activity> type) {
    host = new AppHost();
    screen = host.launch(type).get();
    return screen;
  }

  private RecyclerView list() {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // RecyclerView creates row views only during layout; without this, getChildAt would return
    // null. The 5000 px height leaves room for row 4.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 5000);
    return list;
  }

  /** The row's context menu entry of the group (1 ringtone ... 4 share), null when not offered. */
  private MenuItem entry(final int row, final int group) {
    // A fresh builder per call, so the menu reflects the current state, such as the phone type
    // changed mid-test.
    final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // createContextMenu asks the row's view to fill the menu; the first item in the requested
    // group wins.
    list().getChildAt(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void select(final int row, final int group) {
    // The item goes straight to onContextItemSelected, bypassing the menu UI.
    screen.onContextItemSelected(entry(row, group));
    host.run();
  }

  private Uri sound(final int type) {
    // Null when no default of that type has been set; the live-stream and error tests rely on
    // this.
    return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
  }

  private String lastBroadcast() {
    final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    // Only the newest action is compared; this throws if nothing was broadcast at all.
    return sent.get(sent.size() - 1).getAction();
  }

  /** How many answers SetRingtoneService has broadcast. */
  private long answers() {
    // Counts every answer seen so far, so most tests compare with a count taken before the action
    // rather than with zero.
    return shadowOf(host.app).getBroadcastIntents().stream()
        .filter(sent -> sent.getAction().startsWith(SET)).count();
  }

  private void writeSettings(final int mode) {
    // Sets the WRITE_SETTINGS app op for this uid and package; the write-settings test switches it
    // between MODE_IGNORED and MODE_ALLOWED.
    shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
  }

  /** Answers the screen's last storage request as Android does. */
  private void answer(final int requestCode, final int result) {
    final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // Each check fails early if the screen asked for another code or permission than the test
    // expects.
    assertEquals(requestCode, request.requestCode);
    assertArrayEquals(new String[]{ STORAGE }, request.requestedPermissions);
    // Activity routes a result whose who-string starts with "@android:requestPermissions:" to
    // onRequestPermissionsResult, with the names and grant results taken from the extras; one
    // result per requested permission.
    shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
        requestCode, Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ result }));
    host.run();
  }

  private void clickOk() {
    // Takes the newest alert, which is the rationale or the write-settings explanation; the
    // positive button continues the flow.
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.run();
  }

  /** The default sound of the type is a copy of the asset in the type's shared folder. */
  private void assertSet(final String asset, final String folder, final int type)
      throws Exception {
    final String path;
    // A null default URI would fail here, so this also asserts that a default was set.
    try (Cursor row = screen.getContentResolver().query(sound(type),
        new String[]{ MediaStore.MediaColumns.DATA }, null, null, null)) {
      assertTrue(row.moveToFirst());
      path = row.getString(0);
    }
    // The file must sit directly in the type's folder under the storage root; for example, a
    // ringtone lands in Ringtones.
    assertEquals(new File(Environment.getExternalStorageDirectory(), folder),
        new File(path).getParentFile());
    try (InputStream in = screen.getAssets().open("audio/" + asset)) {
      // A byte-for-byte match with assets/audio/<asset> proves a copy rather than a reference.
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
    }
    assertEquals(SET + "RINGTONE_SET", lastBroadcast());
  }

  @Test
  public void eachSoundTypeIsCopiedRegisteredAndMadeTheDefault() throws Exception {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      final String asset = (type == Audio314561.class) ? "tone_g4.wav" : "tone_e5.wav";
      // Groups 1, 2 and 3 set the ringtone, notification and alarm sound of the same row in turn.
      select(0, 1);
      assertSet(asset, Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE);
      select(0, 2);
      assertSet(asset, Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION);
      select(0, 3);
      assertSet(asset, Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM);
    }
  }

  @Test
  public void aDeniedStoragePermissionSetsNothingAndAGrantAfterTheRationaleSets()
      throws Exception {
    // With the permission denied, selecting an entry makes the screen request it instead of
    // setting the sound.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      // Row 1's asset on each screen.
      final String asset = (type == Audio314561.class) ? "tone_a4.wav" : "tone_g5.wav";
      final Uri before = sound(RingtoneManager.TYPE_ALARM);
      final long answered = answers();
      // The alarm entry's storage request is expected with request code 3.
      select(1, 3);
      answer(3, PackageManager.PERMISSION_DENIED);
      // A denial sends no answer and leaves the alarm default as it was.
      assertEquals(answered, answers());
      assertEquals(before, sound(RingtoneManager.TYPE_ALARM));
      // Asked again after a denial, the screen explains first.
      shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
      select(1, 3);
      clickOk();
      // The grant reaches the screen only through this result; the package still reports the
      // permission as denied.
      answer(3, PackageManager.PERMISSION_GRANTED);
      assertSet(asset, Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM);
      // Reset because the next screen still sees a denial; without it, its first request would
      // open a dialog nobody clicks.
      shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    }
  }

  /** Sets row 0's notification sound through the write-settings screen, left with mode. */
  private void throughWriteSettings(final int mode) {
    select(0, 2);
    clickOk();
    // The explanation's OK must start the system screen for a result, scoped to this package by
    // the package: URI.
    final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    writeSettings(mode);
    // The settings screen always returns RESULT_CANCELED, so the screen has to check the
    // permission again rather than trust the result code.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
    host.run();
  }

  @Test
  public void theWriteSettingsScreensReturnGoesOnOnlyWhenAllowed() throws Exception {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      // Starting with the op ignored makes the notification entry go through the explanation
      // dialog.
      writeSettings(AppOpsManager.MODE_IGNORED);
      final long answered = answers();
      throughWriteSettings(AppOpsManager.MODE_IGNORED);
      assertEquals(answered, answers());
      // A full second pass from select, because the first one set nothing.
      throughWriteSettings(AppOpsManager.MODE_ALLOWED);
      assertSet((type == Audio314561.class) ? "tone_g4.wav" : "tone_e5.wav",
          Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION);
    }
  }

  @Test
  public void aLiveStreamIsRefusedAndWithoutAPhoneNoRingtoneIsOffered() {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      // The live stream sits in row 4 on Audio314561 and in row 2 on Audio314571.
      final int live = (type == Audio314561.class) ? 4 : 2;
      select(live, 3);
      assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
      // Refused before any service work: no answer is ever broadcast and the alarm default stays
      // null.
      assertEquals(0, answers());
      assertNull(sound(RingtoneManager.TYPE_ALARM));
      // With no phone, only the ringtone entry (group 1) is dropped; the notification and alarm
      // entries stay.
      shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
          .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertNull(entry(0, 1));
      assertTrue(entry(0, 2) != null && entry(0, 3) != null);
      // Restored so that the next screen offers the ringtone entry again.
      shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
          .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }
  }

  @Test
  public void aRemoteTrackIsSetFromItsDownloadedFileElseFromItsUriAndUnreadIsError()
      throws Exception {
    launch(Audio314561.class);
    // Row 3 is Audio314561's remote track; with nothing to read, the ringtone attempt answers
    // ERROR and sets nothing.
    select(3, 1);
    assertEquals(SET + "ERROR", lastBroadcast());
    assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    // Port 0 takes a free port; every request is answered with the two bytes 7 and 8.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write(new byte[]{ 7, 8 });
      exchange.close();
    });
    server.start();
    final ProxySelector proxies = ProxySelector.getDefault();
    // Every URI is proxied to the local server, so the track's own host is never contacted;
    // restored in finally, even if the select throws.
    ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    try {
      select(3, 2);
    } finally {
      ProxySelector.setDefault(proxies);
      server.stop(0);
    }
    assertEquals(SET + "RINGTONE_SET", lastBroadcast());
    try (InputStream in = screen.getContentResolver().openInputStream(
        sound(RingtoneManager.TYPE_NOTIFICATION))) {
      // The notification default holds exactly the served bytes.
      assertArrayEquals(new byte[]{ 7, 8 }, in.readAllBytes());
    }
    // The downloader leaves a finished download where the cache's path rule puts it.
    final File downloaded = new File(new AudioCacheMap().createPath(
        "http://media.example.com/riddim.mp3"));
    downloaded.getParentFile().mkdirs();
    Files.write(downloaded.toPath(), new byte[]{ 1, 2, 3 });
    select(3, 1);
    assertEquals(SET + "RINGTONE_SET", lastBroadcast());
    try (InputStream in = screen.getContentResolver().openInputStream(
        sound(RingtoneManager.TYPE_RINGTONE))) {
      assertArrayEquals(new byte[]{ 1, 2, 3 }, in.readAllBytes());
    }
  }

  private String shared() {
    // Consumes the next started activity; it must be a plain-text ACTION_SEND.
    final Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shareOfATrackSendsItsTitleArtistAlbumAndAStreamsUri() {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      // The adapter's item is changed in place, so the share text becomes "Listening to <title>
      // (Band, Live)".
      final AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(0);
      item.artist = "Band";
      item.album = "Live";
      select(0, 4);
      assertEquals("Listening to " + item.title + " (Band, Live)", shared());
      final int live = (type == Audio314561.class) ? 4 : 2;
      select(live, 4);
      // A live stream is shared as its title followed by its stream URI.
      assertEquals("Listening to " + ((type == Audio314561.class) ? "Magenta" : "Snake")
          + " Radio http://stream.example.com:8000/", shared());
    }
  }

  @Test
  public void shareOfWhatPlaysSendsTheNowPlayingTitle() {
    // Every data source reports a 60000 ms duration with no preparation delay, so
    // ShadowMediaPlayer can prepare any track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    for (final Class<? extends Activity> type : SCREENS) {
      launch(type);
      // Tapping row 1 starts playback; the loaded-track check guards that the share below has
      // something to name.
      list().getChildAt(1).performClick();
      host.run();
      assertTrue(host.service(AudioService.class).isTrackLoaded());
      shadowOf(screen).clickMenuItem(R.id.share);
      // The toolbar share sends only "Listening to" and the playing row's title.
      assertEquals("Listening to " + AppHost.rowTitles(screen).get(1), shared());
    }
  }
}
