/*
 * Opens the track info dialog on three screens by long-pressing a row and clicking the group 6
 * entry of the menu dialog, then reads the dialog's text fields. Tags come from
 * ShadowMediaMetadataRetriever, keyed by data source: assets by "asset@<start offset>" and remote
 * files by their URI. Stream status pages are served by a loopback HttpServer whose body and code
 * are taken from page and status at request time; every path it receives is recorded in requested.
 * AsyncTask work runs inline by default; the cancel and rotation tests divert it into held, run it
 * by hand, and then idle the main looper so the results are delivered.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context menu's track info on each screen: the tags of an asset or a remote file, a live
 * stream's status page served on 127.0.0.1, the fallback, cancelling and a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The expected texts join their lines with the platform separator.
   */
  private static final String NL = System.lineSeparator();
  /** Each screen, its first row's asset and its live stream's row. */
  private static final Object[][] SCREENS = {
      { Audio314561.class, "tone_g4.wav", 4 },
      { Audio314546.class, "tone_c4.wav", 2 },
      { Audio314571.class, "tone_e5.wav", 2 } };

  /**
   * One host serves every launch of a test.
   */
  private final AppHost host = new AppHost();
  /**
   * Appended on the server's handler thread and read on the test thread, hence the copy-on-write
   * list.
   */
  private final List<String> requested = new CopyOnWriteArrayList<String>();
  /**
   * Filled only when a test diverts the AsyncTask executor to held::add; the test runs and clears
   * it itself.
   */
  private final List<Runnable> held = new ArrayList<Runnable>();
  private HttpServer server;
  /**
   * Read on the server thread, so changes made between lookups are seen there.
   */
  private volatile String page;
  private volatile int status;

  @Before
  public void setUp() throws Exception {
    // Lookups run at once, unless a test holds them.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // An asset is known to the retriever by its place in the app's package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Loopback on a free port; streamUri builds URIs against that port.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requested.add(exchange.getRequestURI().getPath());
      final byte[] body = page.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    // The data source transform is reset so it does not carry over into other tests.
    server.stop(0);
    DataSource.reset();
  }

  /**
   * An empty path gives a URI with no trailing slash, which the stream test uses.
   */
  private String streamUri(final String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static AudioItem item(final Activity screen, final int row) {
    return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
        .getItem(row);
  }

  /** Long-presses the row and picks "Track info" (group 6) in its context menu. */
  private static void trackInfo(final Activity screen, final int row) {
    // rowTitles is called before the row's view is fetched; its list is discarded.
    AppHost.rowTitles(screen);
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    // The long press shows the context menu as an alert dialog; its entries are MenuItems, matched
    // here by group id.
    final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < menu.getCount(); i++) {
      if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == 6) {
        shadowOf(menu).performItemClick(i);
      }
    }
    // Runs the posted work, including the lookup's result handling, so the info dialog is up on
    // return.
    ShadowLooper.idleMainLooper();
  }

  /** A field of the track info dialog now showing, null when it is hidden. */
  private static String shown(final int id) {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // Fails if the newest dialog is not showing, such as a progress dialog that was dismissed.
    assertTrue(dialog.isShowing());
    final TextView text = (TextView) dialog.findViewById(id);
    // GONE and INVISIBLE both read as null, so a null result means the field is hidden.
    return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
  }

  private static String status(final String state, final int listeners, final int unique,
                               final int peak, final int max, final int bitrate) {
    // For example, ("online", 3, 2, 9, 100, 128) gives "Stream is online", "Listeners: 3 (unique:
    // 2)", "Peak listeners: 9", "Max listeners: 100" and "Bitrate: 128 kbps" on separate lines.
    return "Stream is " + state + NL + "Listeners: " + listeners + " (unique: " + unique + ")" + NL
        + "Peak listeners: " + peak + NL + "Max listeners: " + max + NL + "Bitrate: " + bitrate
        + " kbps";
  }

  private static void addTags(final String source, final String album, final String artist,
                              final String year) {
    // The source string must match what the screen hands the retriever, exactly as converted by
    // DataSource.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source),
        MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  @Test
  public void assetTrackInfoShowsItsTags() throws Exception {
    for (final Object[] s : SCREENS) {
      final Activity screen = host.launch((Class<? extends Activity>) s[0]).get();
      // The same offset string the transform produces when the screen opens the asset by
      // descriptor.
      addTags("asset@" + screen.getAssets().openFd("audio/" + s[1]).getStartOffset(),
          "Magenta Riddim", "DJ Tone " + s[1], "2019");
      trackInfo(screen, 0);
      assertEquals(item(screen, 0).title, shown(R.id.title_text));
      assertEquals("DJ Tone " + s[1], shown(R.id.artist_text));
      assertEquals("Magenta Riddim", shown(R.id.album_text));
      assertEquals("2019", shown(R.id.year_text));
      // Non-stream rows hide the status field but keep the row's description.
      assertNull(shown(R.id.shoutcast_text));
      assertEquals(item(screen, 0).description, shown(R.id.description_text));
    }
  }

  @Test
  public void remoteFileTrackInfoShowsItsTagsByUri() {
    final String uri = "http://media.example.com/riddim.mp3";
    addTags(uri, "Remote Album", "Remote Artist", "2021");
    for (final Object[] s : SCREENS) {
      final Activity screen = host.launch((Class<? extends Activity>) s[0]).get();
      // Audio314561 has a remote file; on the others a row is made one.
      int row = 3;
      if (s[0] != Audio314561.class) {
        row = 1;
        item(screen, row).type = AudioItem.Type.REMOTE;
        item(screen, row).uri = uri;
      }
      trackInfo(screen, row);
      assertEquals(item(screen, row).title, shown(R.id.title_text));
      assertEquals("Remote Artist", shown(R.id.artist_text));
      assertEquals("Remote Album", shown(R.id.album_text));
      assertEquals("2021", shown(R.id.year_text));
    }
  }

  @Test
  public void streamTrackInfoShowsItsStatusPage() {
    status = 200;
    // The stream's uri with and without a trailing slash; online and offline.
    final String[] paths = { "/", "", "/" };
    final String[] states = { "1", "1", "0" };
    for (int i = 0; i < SCREENS.length; i++) {
      final Activity screen = host.launch((Class<? extends Activity>) SCREENS[i][0]).get();
      final AudioItem stream = item(screen, (Integer) SCREENS[i][2]);
      stream.uri = streamUri(paths[i]);
      // The page's fields are read as listeners, state, peak, max, unique, bitrate and song title;
      // "3,1,9,100,2,128,Live Set, Part 0" shows "Live Set, Part 0" with its comma kept, so
      // everything after the sixth comma is the title.
      page = "<html><body>" + (3 + i) + "," + states[i] + ",9,100,2,128,Live Set, Part " + i
          + "</body></html>";
      trackInfo(screen, (Integer) SCREENS[i][2]);
      // Whether or not the URI ends in a slash, the lookup fetches /7.html from the stream's host;
      // one request per screen, so index i is this screen's.
      assertEquals("/7.html", requested.get(i));
      // The song is appended to the row title after a blank line.
      assertEquals(stream.title + NL + NL + "Live Set, Part " + i, shown(R.id.title_text));
      assertEquals(status(i < 2 ? "online" : "offline", 3 + i, 2, 9, 100, 128),
          shown(R.id.shoutcast_text));
      assertEquals(stream.description, shown(R.id.description_text));
      // Streams have no tags, so the artist field is hidden.
      assertNull(shown(R.id.artist_text));
    }
  }

  @Test
  public void failedStreamLookupFallsBackToTitleAndDescription() {
    // Not a status page, no page at all, and a page with a field that isn't a number.
    final String[] pages = { "<html><body>Not a status page</body></html>", "missing",
        "1,x,9,100,2,128,Song" };
    final int[] codes = { 200, 404, 200 };
    for (int i = 0; i < SCREENS.length; i++) {
      final Activity screen = host.launch((Class<? extends Activity>) SCREENS[i][0]).get();
      final AudioItem stream = item(screen, (Integer) SCREENS[i][2]);
      stream.uri = streamUri("/");
      page = pages[i];
      status = codes[i];
      trackInfo(screen, (Integer) SCREENS[i][2]);
      // Exactly one request per screen so far, counted over the whole test.
      assertEquals(i + 1, requested.size());
      assertEquals(stream.title, shown(R.id.title_text));
      // On failure the status field is hidden and only the title and description remain.
      assertNull(shown(R.id.shoutcast_text));
      assertEquals(stream.description, shown(R.id.description_text));
      // The failure named the stream's uri: asked again, it shows at once, unfetched.
      trackInfo(screen, (Integer) SCREENS[i][2]);
      // The count is unchanged, so this second lookup made no request.
      assertEquals(i + 1, requested.size());
      assertEquals(stream.title, shown(R.id.title_text));
    }
  }

  @Test
  public void audio314571MissingAssetShowsTitleAndDescriptionOnly() {
    final Audio314571 screen = host.launch(Audio314571.class).get();
    // Left by an earlier lookup.
    screen.trackInfoArtist = "Snake Artist";
    screen.trackInfoAlbum = "Snake Album";
    screen.trackInfoYear = "2020";
    // No such asset, so no tags can be found for row 1.
    item(screen, 1).uri = "missing.wav";
    trackInfo(screen, 1);
    assertEquals(item(screen, 1).title, shown(R.id.title_text));
    assertNull(shown(R.id.artist_text));
    assertNull(shown(R.id.album_text));
    assertNull(shown(R.id.year_text));
    assertEquals(item(screen, 1).description, shown(R.id.description_text));
  }

  @Test
  public void cancellingTheLookupStopsIt() {
    // Tasks are held, so the progress dialog stays up until the test runs them.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    page = "1,1,1,1,1,128,Song";
    status = 200;
    for (final Object[] s : SCREENS) {
      final Activity screen = host.launch((Class<? extends Activity>) s[0]).get();
      item(screen, (Integer) s[2]).uri = streamUri("/");
      trackInfo(screen, (Integer) s[2]);
      final Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog && progress.isShowing());
      // Cancels before the background work has run.
      progress.cancel();
      ShadowLooper.idleMainLooper();
      // Running the held work after the cancel must neither fetch the page nor show a new dialog.
      for (final Runnable task : held) {
        task.run();
      }
      held.clear();
      ShadowLooper.idleMainLooper();
      // No info dialog replaced the cancelled progress dialog.
      assertSame(progress, ShadowDialog.getLatestDialog());
      assertFalse(progress.isShowing());
      // Stays empty across all three screens, so no cancelled lookup ever reached the server.
      assertTrue(requested.isEmpty());
    }
  }

  @Test
  public void trackInfoSurvivesRotation() {
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    // Parsed as 5 listeners, online, peak 6, max 7, 4 unique, 96 kbps and title "Song".
    page = "5,1,6,7,4,96,Song";
    status = 200;
    for (final Object[] s : SCREENS) {
      final ActivityController<? extends Activity> controller =
          host.launch((Class<? extends Activity>) s[0]);
      final AudioItem stream = item(controller.get(), (Integer) s[2]);
      stream.uri = streamUri("/");
      trackInfo(controller.get(), (Integer) s[2]);
      // Turned while the lookup runs: the new screen looks the track up again.
      host.rotate(controller);
      // The new screen shows its own progress dialog while the held work has not run.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      // Runs every held task, from both before and after the turn; the info shows once the main
      // looper is idled.
      for (final Runnable task : held) {
        task.run();
      }
      held.clear();
      ShadowLooper.idleMainLooper();
      final String title = stream.title + NL + NL + "Song";
      assertEquals(title, shown(R.id.title_text));
      // Turned while the track info shows: it shows again.
      host.rotate(controller);
      assertEquals(title, shown(R.id.title_text));
      // The second turn shows the same status without another lookup having been held or run.
      assertEquals(status("online", 5, 4, 6, 7, 96), shown(R.id.shoutcast_text));
      assertEquals(stream.description, shown(R.id.description_text));
    }
  }

  @Test
  public void turnedDuringAnAssetLookupShowsItsTags() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    for (final Object[] s : SCREENS) {
      // The playlist reloads by broadcast after the turn; the lookup starts again before it.
      final ActivityController<? extends Activity> controller =
          host.launch((Class<? extends Activity>) s[0]);
      // Keyed by the asset's start offset, as in assetTrackInfoShowsItsTags.
      addTags("asset@" + controller.get().getAssets().openFd("audio/" + s[1]).getStartOffset(),
          "Riddim Album", "Riddim Artist " + s[1], "2018");
      trackInfo(controller.get(), 0);
      host.rotate(controller);
      for (final Runnable task : held) {
        task.run();
      }
      held.clear();
      ShadowLooper.idleMainLooper();
      // The tags appear on the new screen's dialog after the held work runs.
      assertEquals(item(controller.get(), 0).title, shown(R.id.title_text));
      assertEquals("Riddim Artist " + s[1], shown(R.id.artist_text));
    }
  }
}
