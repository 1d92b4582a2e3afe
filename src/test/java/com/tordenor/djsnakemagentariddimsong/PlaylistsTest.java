package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' requests and the screens' refresh. The remote playlist files of the track
 * arrays are served by a server on 127.0.0.1 that every fetch goes through as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
  /**
   * Both the manager classes, named APP + name + "_PlaylistManager", and their action, extra and
   * broadcast names with "." in place of "_" use this prefix.
   */
  private static final String APP = "com.tordenor.djsnakemagentariddimsong.";
  private static final String EXTRA = APP + "PlaylistManager.extra.";
  private static final String[] MANAGERS = { "Audio314546", "Audio314561", "Audio314571" };
  /**
   * The first entry is relative and the second has length -1; the expand test expects them as a
   * REMOTE track resolved against the playlist file's own address and a LIVE track.
   */
  private static final String M3U =
      "#EXTM3U\n#EXTINF:120,Proxied One\none.mp3\n#EXTINF:-1,Proxied Live\nhttp://live.example.com/\n";
  private static final String PLS = "[playlist]\nFile1=two.mp3\nTitle1=Proxied Two\nLength1=60\n";

  /**
   * Concurrent because the server's handler thread reads it while test methods fill and clear it.
   */
  private final Map<String, String> served = new ConcurrentHashMap<String, String>();
  /**
   * Volatile because a test replaces the latches and sets holding while the handler thread reads
   * them.
   */
  private volatile CountDownLatch requested = new CountDownLatch(1);
  private volatile CountDownLatch released = new CountDownLatch(1);
  private volatile boolean holding;
  private HttpServer server;
  private ProxySelector proxy;
  private AppHost host;

  @Before
  public void serve() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Through a proxy the request line carries an absolute address, so getPath() keeps only the
    // path that served is keyed by.
    server.createContext("/", exchange -> {
      requested.countDown();
      try {
        if (holding) {
          // Bounded wait, so a handler whose release never comes gives up after 10 seconds.
          released.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      final String body = served.get(exchange.getRequestURI().getPath());
      if (body == null) {
        // A length of -1 sends no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        // The length is the byte count only because every body is ASCII.
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes("US-ASCII"));
      }
      exchange.close();
    });
    server.start();
    // Kept so stop can restore it; the default is global to the JVM.
    proxy = ProxySelector.getDefault();
    ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    host = new AppHost();
  }

  @After
  public void stop() {
    // Frees a handler still held on released before the server stops.
    released.countDown();
    ProxySelector.setDefault(proxy);
    server.stop(0);
  }

  /**
   * For "Audio314546" and "SAVE" the action is APP + "Audio314546.PlaylistManager.action.SAVE",
   * sent explicitly to the Audio314546_PlaylistManager class with file name "Audio314546.json".
   */
  private Intent request(final String manager, final String action) {
    return new Intent(APP + manager + ".PlaylistManager.action." + action)
        .setClassName(host.app, APP + manager + "_PlaylistManager")
        .putExtra(EXTRA + "FILENAME", manager + ".json");
  }

  /**
   * An EXPAND request with the four track arrays of a screen.
   */
  private Intent expandRequest(final String manager, final String screen) {
    final Intent intent = request(manager, "EXPAND");
    // TRACK_TYPES loses its prefix, so for screen "Audio314546" the ids looked up are the arrays
    // "Audio314546_track_files", "_titles", "_descriptions" and "_types"; a missing array gives id
    // 0.
    for (final String name : new String[]{ "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
      intent.putExtra(EXTRA + name + "_RES_ID", host.app.getResources().getIdentifier(
          screen + "_track_" + name.replace("TRACK_", "").toLowerCase(), "array",
          host.app.getPackageName()));
    }
    return intent;
  }

  /**
   * Runs the request as Android would and returns the manager's answer: the last broadcast's
   * action, its STATUS extra and the STATUS kept in preferences.
   */
  private String send(final Intent request) {
    host.app.startService(request);
    host.run();
    return answer(request);
  }

  /**
   * Builds a string such as "PLAYLIST_SAVED null SAVED": the last recorded broadcast's action with
   * its prefix removed, then its STATUS extra ("null" when absent), then the STATUS in the
   * preferences named by that prefix. The prefix is the target class name with '_' turned into
   * '.'. This assumes the manager's answer is the last broadcast.
   */
  private String answer(final Intent request) {
    final List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
    final Intent last = broadcasts.get(broadcasts.size() - 1);
    final String prefix = request.getComponent().getClassName().replace('_', '.');
    return last.getAction().replace(prefix + ".broadcast.", "") + " " +
        last.getStringExtra(EXTRA + "STATUS") + " " + host.app.getSharedPreferences(
            prefix, 0).getString("STATUS", null);
  }

  private static Class<?> manager(final String name) throws ClassNotFoundException {
    return Class.forName(APP + name + "_PlaylistManager");
  }

  private static void setCurrent(final String name, final Playlist playlist) throws Exception {
    ReflectionHelpers.callStaticMethod(manager(name), "setCurrentPlaylist",
        ClassParameter.from(Playlist.class, playlist));
  }

  private static Playlist current(final String name) throws Exception {
    return ReflectionHelpers.callStaticMethod(manager(name), "getCurrentPlaylist");
  }

  /**
   * One line per track, with fields joined by '|' and null fields printed as "null".
   */
  private static String rows(final Playlist playlist) {
    final StringBuilder text = new StringBuilder();
    for (int i = 0; i < playlist.size(); i++) {
      final AudioItem item = playlist.getItem(i);
      text.append(item.title).append('|').append(item.type).append('|').append(item.uri)
          .append('|').append(item.description).append('|').append(item.artist).append('|')
          .append(item.album).append('|').append(item.year).append('\n');
    }
    return text.toString();
  }

  /**
   * Covers every field plus the current index and the rows, so equal strings mean equal playlists
   * apart from the shuffle order, which is checked separately with hasSameOrder.
   */
  private static String describe(final Playlist p) {
    return Arrays.asList(p.id, p.title, p.description, p.coverArt, p.category, p.options,
        p.author, p.source, p.url, p.type, p.tag, p.audioFolder, p.playOrder, p.repeatMode,
        p.playerState, p.managerClassName, p.getCurrentIndex(), rows(p)).toString();
  }

  /**
   * Sets every field to a non-default value so that any field lost in a save and load shows up.
   * Two builds from one builder give the playlist and an unshuffled reference. With four tracks a
   * shuffle repeats the plain order one time in 24, so the loop ends after a few tries and leaves
   * an order that a lost shuffle would expose.
   */
  private static Playlist sample() {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
    builder.addTracks(new String[]{ "tone_c4.wav", "http://media.example.com/a.mp3",
            "http://stream.example.com/", "tone_e4.wav" }, new String[]{ "C", "A", "S", "E" },
        new String[]{ "c", "a", "s", "e" }, new String[]{ "asset", "remote", "live", "asset" });
    builder.description = "Description";
    builder.coverArt = "cover.png";
    builder.category = "Category";
    builder.options = "Options";
    builder.author = "Author";
    builder.url = "http://example.com/";
    builder.type = "Type";
    builder.tag = "Tag";
    builder.managerClassName = "Manager";
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    final Playlist playlist = builder.build();
    final Playlist plain = builder.build();
    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
    do {
      playlist.shuffle();
    } while (playlist.hasSameOrder(plain));
    playlist.setCurrentIndex(2);
    playlist.playerState = AudioService.PlaybackState.Paused;
    playlist.getItem(1).artist = "Artist";
    playlist.getItem(1).album = "Album";
    playlist.getItem(1).year = "2024";
    return playlist;
  }

  @Test
  public void savedPlaylistLoadsBackEqual() throws Exception {
    for (final String name : MANAGERS) {
      final Playlist saved = sample();
      setCurrent(name, saved);
      assertEquals("PLAYLIST_SAVED null SAVED", send(request(name, "SAVE")));
      setCurrent(name, null);
      assertEquals("PLAYLIST_LOADED null FRESH", send(request(name, "LOAD")));
      assertEquals(describe(saved), describe(current(name)));
      assertTrue(saved.hasSameOrder(current(name)));
    }
  }

  @Test
  public void loadAnswersNotLoadedForMissingStaleAndUnreadableFiles() throws Exception {
    for (final String name : MANAGERS) {
      assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND NOT_FOUND", send(request(name, "LOAD")));
      setCurrent(name, sample());
      send(request(name, "SAVE"));
      Thread.sleep(30);
      assertEquals("PLAYLIST_NOT_LOADED STALE STALE",
          send(request(name, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
      final FileOutputStream out = host.app.openFileOutput(name + ".json", 0);
      out.write("{\"timestamp\":".getBytes("US-ASCII"));
      out.close();
      assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING ERROR_LOADING",
          send(request(name, "LOAD")));
    }
  }

  @Test
  public void expandTurnsTheEntriesOfARemotePlaylistFileIntoTracks() throws Exception {
    served.put("/riddim.m3u", M3U);
    for (final String name : MANAGERS) {
      setCurrent(name, new Playlist.PlaylistBuilder("base", "Base").build());
      assertEquals("PLAYLIST_EXPANDED null EXPANDED", send(expandRequest(name, "Audio314546")));
      assertEquals("base", current(name).id);
      assertEquals("Riddim Intro|ASSET|tone_c4.wav|Test tone, C4|null|null|null\n"
          + "Riddim Groove|ASSET|tone_e4.wav|Test tone, E4|null|null|null\n"
          + "Proxied One|REMOTE|http://playlists.example.com/one.mp3|Remote M3U playlist|null|null|null\n"
          + "Proxied Live|LIVE|http://live.example.com/|Remote M3U playlist|null|null|null\n"
          + "Riddim Radio|LIVE|http://stream.example.com:8000/|Live stream|null|null|null\n",
          rows(current(name)));
    }
  }

  @Test
  public void expandLeavesOutEmptyAndBrokenPlsEntriesAndKeepsTheRest() throws Exception {
    served.put("/riddim.pls", "[playlist]\nFile1=one.mp3\nFile2=\nFile3=http://[broken-host/x.mp3\n"
        + "File4=two.mp3\n");
    setCurrent("Audio314571", new Playlist.PlaylistBuilder("base", "Base").build());
    send(expandRequest("Audio314571", "Audio314571"));
    final Playlist expanded = current("Audio314571");
    assertEquals(5, expanded.size());
    assertEquals("http://playlists.example.com/one.mp3", expanded.getUri(2));
    assertEquals("http://playlists.example.com/two.mp3", expanded.getUri(3));
  }

  @Test
  public void cancelDuringAnExpansionAnswersCancelledExpanding() throws Exception {
    served.put("/riddim.m3u", M3U);
    holding = true;
    for (final String name : MANAGERS) {
      requested = new CountDownLatch(1);
      released = new CountDownLatch(1);
      final Playlist base = new Playlist.PlaylistBuilder("base", "Base").build();
      setCurrent(name, base);
      final Service service = host.service(manager(name).asSubclass(Service.class));
      final Intent expand = expandRequest(name, "Audio314546");
      service.onStartCommand(expand, 0, 1);
      assertTrue(requested.await(10, TimeUnit.SECONDS));
      service.onStartCommand(request(name, "CANCEL"), 0, 2);
      released.countDown();
      shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      assertEquals("ERROR CANCELLED_EXPANDING CANCELLED_EXPANDING", answer(expand));
      assertSame(base, current(name));
    }
  }

  @Test
  public void cancelBeforeAnExpansionAnswersCancelledExpandingOnce() throws Exception {
    for (final String name : MANAGERS) {
      setCurrent(name, new Playlist.PlaylistBuilder("base", "Base").build());
      final Service service = host.service(manager(name).asSubclass(Service.class));
      service.onStartCommand(request(name, "CANCEL"), 0, 1);
      final Intent expand = expandRequest(name, "Audio314546");
      final int sent = shadowOf(host.app).getBroadcastIntents().size();
      service.onStartCommand(expand, 0, 2);
      shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      assertEquals(sent + 1, shadowOf(host.app).getBroadcastIntents().size());
      assertEquals("ERROR CANCELLED_EXPANDING CANCELLED_EXPANDING", answer(expand));
    }
  }

  /**
   * Before the refresh the remote playlist file can't be fetched and is left out.
   */
  @Test
  public void refreshShowsTheSpinnerUntilExpandedAndThenTheNewRows() {
    refresh(Audio314561.class, "/magenta.m3u", M3U,
        "[Magenta Opening, Magenta Beat, Magenta Drop, Magenta Remote Mix, Magenta Radio]",
        "[Magenta Opening, Magenta Beat, Magenta Drop, Magenta Remote Mix, Magenta Radio, "
            + "Proxied One, Proxied Live]");
    refresh(Audio314546.class, "/riddim.m3u", M3U, "[Riddim Intro, Riddim Groove, Riddim Radio]",
        "[Riddim Intro, Riddim Groove, Proxied One, Proxied Live, Riddim Radio]");
    refresh(Audio314571.class, "/riddim.pls", PLS, "[Snake Warm-up, Snake Bassline, Snake Radio]",
        "[Snake Warm-up, Snake Bassline, Proxied Two, Snake Radio]");
  }

  /**
   * At launch the body is not yet served, so the first rows lack the remote entries. Clicking
   * refresh must show the spinner as an expanded action view until host.run finishes the expansion
   * and the new rows appear.
   */
  private void refresh(final Class<? extends Activity> type, final String path,
                       final String body, final String before, final String after) {
    final Activity screen = host.launch(type).get();
    assertEquals(before, AppHost.rowTitles(screen).toString());
    final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());
    served.put(path, body);
    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    assertTrue(refresh.isActionViewExpanded());
    host.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(after, AppHost.rowTitles(screen).toString());
  }

  @Test
  public void screensSaveOnStopAndLoadTheSavedFileOnRestart() {
    served.put("/riddim.m3u", M3U);
    served.put("/riddim.pls", PLS);
    served.put("/magenta.m3u", M3U);
    for (final Class<? extends Activity> type : Arrays.asList(Audio314546.class,
        Audio314561.class, Audio314571.class)) {
      final ActivityController<? extends Activity> screen = host.launch(type);
      final List<String> rows = AppHost.rowTitles(screen.get());
      final File file = host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
      assertTrue(file.delete());
      served.clear();
      screen.stop();
      host.run();
      assertTrue(file.exists());
      final List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
      // The broadcast list is read again after the restart, at index sent, so the first broadcast
      // sent after the restart is checked.
      final int sent = broadcasts.size();
      screen.restart();
      host.run();
      assertEquals(APP + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
          broadcasts.get(sent).getAction());
      assertEquals(rows, AppHost.rowTitles(screen.get()));
    }
  }
}
