/*
 * Each test gets a fresh AppHost, its cache service instance and a local HTTP server on a free
 * port. The default ProxySelector is pointed at that server, so requests to the example.com hosts
 * the screens hold reach it too. The server answers 404 for paths ending in .gone and a one-entry
 * playlist for .pls. Any other path gets the SONG bytes in two writes, typed text/html for .html
 * paths and audio/mpeg otherwise. Tests drive the service with start intents or with screen
 * context items, run everything through AppHost, and read the answers from the latest recorded
 * broadcast of each action.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tordenor.djsnakemagentariddimsong.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache: AudioCacheService's requests and the screens' cache items, against a
 * server on 127.0.0.1 that also stands as proxy for the screens' remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by the service's actions and extras.
   */
  private static final String P = "com.tordenor.djsnakemagentariddimsong.";
  /**
   * Served by the local server through the proxy, whatever host it names.
   */
  private static final String REMOTE = "http://media.example.com/riddim.mp3"; // Audio314561 row 3
  private static final byte[] SONG = "not quite an mp3, but audio/mpeg".getBytes();

  /**
   * Counted down to let a held response finish; tearDown also counts it down so the server can
   * stop.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Read on the server's thread, hence volatile; only the cancel test sets it.
   */
  private volatile boolean holdBody;
  private HttpServer server;
  private String base;
  private ProxySelector proxies;
  private AppHost host;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTask background work runs inline on whatever thread executes the task, with no pool
    // thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Port 0 picks a free port, which is read back below to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      if (path.endsWith(".gone")) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      final OutputStream body = exchange.getResponseBody();
      if (path.endsWith(".pls")) { // Audio314571's remote playlist
        final byte[] pls = ("[playlist]\nFile1=" + REMOTE + "\nTitle1=Snake Mix\n").getBytes();
        exchange.sendResponseHeaders(200, pls.length);
        body.write(pls);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      // Sending and flushing the first 8 bytes lets the client see the download start before a
      // held remainder.
      body.write(SONG, 0, 8);
      body.flush();
      try {
        if (holdBody) {
          // Waits at most 10 seconds, so a test that never releases still gets the full response.
          release.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      body.write(SONG, 8, SONG.length - 8);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    proxies = ProxySelector.getDefault();
    // Every URL connection, including those to example.com hosts, now goes through the local
    // server; tearDown restores the old selector.
    ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    host = new AppHost();
    // The instance that the host's bindings hand out; tests read its state directly.
    cache = host.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    release.countDown();
    ProxySelector.setDefault(proxies);
    server.stop(0);
  }

  /**
   * Sends one cache request with a single string extra and the autoplay flag, then runs it and
   * everything it triggers.
   */
  private void request(final String action, final String extra, final String value,
                       final boolean autoplay) {
    host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
        AudioCacheService.class).putExtra(P + "extra." + extra, value)
        .putExtra(P + "extra.AUTOPLAY", autoplay));
    host.run();
  }

  private Intent last(final String action) {
    final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    // Searches from the end, so the most recent answer of that action wins.
    for (int i = sent.size() - 1; i >= 0; i--) {
      if ((P + "AudioCache.broadcast." + action).equals(sent.get(i).getAction())) {
        return sent.get(i);
      }
    }
    throw new AssertionError("no " + action);
  }

  private void assertDownloaded(final String uri, final boolean autoplay, final CacheState state)
      throws IOException {
    final String path = cache.getPath(uri);
    assertTrue(path.startsWith(cache.getCacheDirPath() + "/"));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertTrue(cache.isCached(uri));
    assertEquals(state, cache.getState(uri));
    final Intent answer = last("DOWNLOADED");
    assertEquals(uri, answer.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(path, answer.getStringExtra(P + "extra.TO_PATH"));
    // The default is the opposite value, so a missing extra fails the check.
    assertEquals(autoplay, answer.getBooleanExtra(P + "extra.AUTOPLAY", !autoplay));
  }

  private static void select(final Activity screen, final int group, final int row) {
    // The group id picks the context action and the item id picks the row.
    final RoboMenuItem item = new RoboMenuItem();
    item.setGroupId(group);
    item.setItemId(row);
    assertTrue(screen.onContextItemSelected(item));
  }

  @Test
  public void downloadRequestCachesTheFileAndAgainAnswersAlreadyInCache() throws IOException {
    request("DOWNLOAD", "FROM_URI", base + "song.mp3", true);
    assertDownloaded(base + "song.mp3", true, CacheState.DOWNLOADED);

    // The second request for the same uri downloads nothing and answers with the path the first
    // one stored.
    request("DOWNLOAD", "FROM_URI", base + "song.mp3", false);
    assertEquals(cache.getPath(base + "song.mp3"),
        last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
  }

  @Test
  public void refusedTypeAndFailedRequestAnswerError() {
    // One uri refused by its content type, one answered with 404.
    for (final String uri : new String[] {base + "page.html", base + "song.gone"}) {
      // Only broadcasts from this index on belong to this uri, since the loop reuses one host.
      final int before = shadowOf(host.app).getBroadcastIntents().size();
      request("DOWNLOAD", "FROM_URI", uri, false);
      assertTrue(shadowOf(host.app).getBroadcastIntents().indexOf(last("ERROR")) >= before);
      assertEquals(CacheState.ERROR, cache.getState(uri));
      assertFalse(cache.isCached(uri));
      assertFalse(new File(cache.getPath(uri)).exists());
      assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
      assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
    }
  }

  @Test
  public void deleteRequestRemovesTheFile() {
    request("DOWNLOAD", "FROM_URI", base + "song.mp3", false);
    final String path = cache.getPath(base + "song.mp3");

    request("DELETE", "FROM_URI", base + "song.mp3", false);
    assertFalse(new File(path).exists());
    assertFalse(cache.isCached(base + "song.mp3"));
    assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));

    // The service is destroyed before the delete's answer comes back.
    request("DOWNLOAD", "FROM_URI", base + "song.mp3", false);
    final int before = shadowOf(host.app).getBroadcastIntents().size();
    // Deleting directly and destroying at once leaves the answer on the main looper; idling it
    // shows that the answer still arrives.
    assertTrue(cache.deleteCachedFile(base + "song.mp3"));
    cache.onDestroy();
    ShadowLooper.idleMainLooper();
    assertFalse(new File(path).exists());
    assertTrue(shadowOf(host.app).getBroadcastIntents().indexOf(last("DELETED")) >= before);
  }

  @Test
  public void savedMapComesBackFromLoad() {
    // Fills the map directly, then saves it to a named file through a request.
    cache.setPath("a.mp3", "/cache/a.mp3");
    cache.setDownloaded("a.mp3", true);
    cache.setProgressAndState("a.mp3", 42, CacheState.PAUSED);
    request("SAVE_CACHE", "FILENAME", "test_cache.dat", false);
    assertEquals("test_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

    // Changes the item after saving, so the load must bring back the saved values.
    cache.setDownloaded("a.mp3", false);
    cache.setProgressAndState("a.mp3", 0, CacheState.NONE);
    request("LOAD_CACHE", "FILENAME", "test_cache.dat", false);
    last("LOADED");
    assertTrue(cache.isCached("a.mp3"));
    assertEquals("/cache/a.mp3", cache.getPath("a.mp3"));
    assertEquals(42, cache.getItem("a.mp3").progress);
    assertEquals(CacheState.PAUSED, cache.getState("a.mp3"));
  }

  @Test
  public void queueLoadSavesTheLoadedFileBeforeLoadingAnother() {
    cache.queueLoad("a_cache.dat");
    host.run();
    cache.setDownloaded("a.mp3", true);
    // Switching to another file saves the current map first, so a.mp3 is absent under b and back
    // under a.
    cache.queueLoad("b_cache.dat");
    host.run();
    assertFalse(cache.hasItem("a.mp3"));
    cache.queueLoad("a_cache.dat");
    host.run();
    assertTrue(cache.isCached("a.mp3"));
  }

  /**
   * Queue download fetches the row's file; download and play fetches it, or finds it in the
   * cache, and the player plays it from the cache folder.
   */
  private void downloadItemsFetchTheRowAndDeleteItemRemovesIt(final Activity screen,
                                                              final int row) throws IOException {
    // Every source gets a 60000 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    final AudioService player = host.service(AudioService.class);
    // Group 12 queues a download without autoplay, so the player stays stopped.
    select(screen, 12, row);
    host.run();
    assertDownloaded(REMOTE, false, CacheState.DOWNLOADED);
    assertTrue(player.isStopped());

    final String path = cache.getPath(REMOTE);
    // Group 19 deletes the row's file.
    select(screen, 19, row);
    host.run();
    assertFalse(new File(path).exists());
    assertFalse(cache.isCached(REMOTE));
    last("DELETED");

    // Group 11 downloads with autoplay, so the player starts from the cached file.
    select(screen, 11, row);
    host.run();
    // The cache sync marks what plays from the cache PLAYING, not STREAMING.
    assertDownloaded(REMOTE, true, CacheState.PLAYING);
    assertTrue(player.isPlaying() && !player.isStreaming());
    assertEquals(REMOTE, player.getCurrentItem().uri);

    // Stops the player, so the second download-and-play starts it again from the file already
    // cached.
    player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
    select(screen, 11, row);
    host.run();
    last("ALREADY_IN_CACHE");
    assertTrue(player.isPlaying() && !player.isStreaming());
  }

  @Test
  public void audio314561DownloadAndDeleteItems() throws IOException {
    downloadItemsFetchTheRowAndDeleteItemRemovesIt(host.launch(Audio314561.class).get(), 3);
  }

  @Test
  public void audio314571DownloadAndDeleteItems() throws IOException {
    final Activity screen = host.launch(Audio314571.class).get();
    // The third row's title comes from the .pls the local server hands out, so the remote playlist
    // was fetched.
    assertEquals("Snake Mix", AppHost.rowTitles(screen).get(2));
    downloadItemsFetchTheRowAndDeleteItemRemovesIt(screen, 2);
  }

  @Test
  public void cancelItemStopsTheRunningDownload() throws InterruptedException {
    // Makes the server hold each response after its first 8 bytes until release is counted down.
    holdBody = true;
    final Activity screen = host.launch(Audio314561.class).get();
    select(screen, 12, 3);
    // Android hands a cancel to the downloader while the download runs on its worker.
    final FileDownloader downloader = host.service(FileDownloader.class);
    // Starting the downloader by hand instead of through host.run leaves its worker busy with the
    // held download while the test goes on.
    downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    // Polls for up to 500 × 10 ms = 5 seconds, idling the main looper so the state update reaches
    // the cache.
    for (int i = 0; (i < 500) && (cache.getState(REMOTE) != CacheState.DOWNLOADING); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    select(screen, 13, 3);
    // Start id 2 hands the cancel to the running downloader while the first request is still on
    // its worker.
    downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
    // Releasing the body lets the download end, so the worker can finish and the cancel can take
    // effect.
    release.countDown();
    shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
    host.run();
    assertEquals(CacheState.CANCELLED, cache.getState(REMOTE));
    assertFalse(cache.isCached(REMOTE));
    assertFalse(new File(cache.getPath(REMOTE)).exists());
  }

  @Test
  public void playbackItemsDriveThePlayerAndResetProgress() {
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    final Activity screen = host.launch(Audio314561.class).get();
    final AudioService player = host.service(AudioService.class);
    final String stream = "http://stream.example.com:8000/"; // row 4
    select(screen, 14, 3);
    host.run();
    assertTrue(player.isPlaying());
    // Advancing two seconds moves the playback position past 0, which the reset below must bring
    // back to 0.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    select(screen, 16, 4); // not the current track: nothing
    host.run();
    assertTrue(player.isPlaying());
    select(screen, 16, 3);
    host.run();
    assertTrue(player.isPaused());
    // Sets progress on both rows so that the two resets below have something to clear.
    cache.setProgress(REMOTE, 500);
    cache.setProgress(stream, 700);
    assertTrue(player.getCurrentPosition() > 0);
    // Group 18 resets a row's progress, including the playing track's position.
    select(screen, 18, 3);
    select(screen, 18, 4);
    host.run();
    assertEquals(0, cache.getItem(REMOTE).progress);
    assertEquals(0, cache.getItem(stream).progress);
    assertEquals(0, player.getCurrentPosition());
    // Group 17 stops the player.
    select(screen, 17, 3);
    host.run();
    assertTrue(player.isStopped());
    // Group 15 on the stream row starts that stream playing.
    select(screen, 15, 4);
    host.run();
    assertTrue(player.isPlaying());
    assertEquals(stream, player.getCurrentItem().uri);
  }

  /**
   * A screen's cache sync keeps a downloaded mark only while its file is there. The saved map
   * comes back after the screen connects, so the sync that marks the playing track clears it.
   */
  private void syncKeepsOnlyFilesThatExist(final Class<? extends Activity> type, final int row,
                                           final String asset) throws IOException {
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    final ActivityController<? extends Activity> screen = host.launch(type);
    // Downloads the remote row so it has a cached file to lose.
    select(screen.get(), 12, row);
    host.run();
    // A real temporary file, so the asset's mark points at a file that still exists after the
    // restart.
    final File kept = File.createTempFile("kept", ".wav");
    cache.setPath(asset, kept.getPath());
    cache.setDownloaded(asset, true);
    final File downloaded = new File(cache.getPath(REMOTE));
    screen.stop();
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    // Unbound by all, the cache service is destroyed and saves its map.
    cache.onDestroy();
    host.run();
    // Deleting the downloaded file between runs leaves a saved mark with no file behind it.
    assertTrue(downloaded.delete());

    // A new host and service stand for the app's next start, which loads the saved map.
    host = new AppHost();
    cache = host.service(AudioCacheService.class);
    // Playing row 0 runs the sync against the map loaded back.
    select(host.launch(type).get(), 14, 0);
    host.run();
    assertTrue(host.service(AudioService.class).isPlaying());
    assertTrue(cache.isCached(asset));
    assertFalse(cache.isCached(REMOTE));
  }

  @Test
  public void audio314561SyncTaskClearsGoneFiles() throws IOException {
    syncKeepsOnlyFilesThatExist(Audio314561.class, 3, "tone_g4.wav");
  }

  @Test
  public void audio314571SyncTaskClearsGoneFiles() throws IOException {
    syncKeepsOnlyFilesThatExist(Audio314571.class, 2, "tone_e5.wav");
  }
}
