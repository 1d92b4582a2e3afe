/*
 * Exercises playback on the three screen classes under Robolectric, with every media source
 * reported as sixty seconds long so that the end of a track can be reached by advancing the main
 * looper's clock. Each test launches a screen on an AppHost through launch, which also fetches the
 * AudioService from that same host. The test then acts through tap, click, menu and play, and each
 * of these ends with host.run() so queued work settles before assertions read the views, the
 * player and the broadcasts the shadow application recorded. Loops over SCREENS repeat one
 * scenario per screen class, each on a fresh host unless a test shares one deliberately.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The music controls of the three screens driving AudioService, as a user would: tap a row,
 * press the buttons, drag the seek bar, pick menu entries, let tracks end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Track length in milliseconds; 60000 is the seek bar maximum expected once a track is prepared,
   * and it formats as "1:00".
   */
  private static final int LENGTH = 60000;
  /**
   * Prefix of the broadcast actions and extras matched in broadcasts and in the error test.
   */
  private static final String PACKAGE = "com.tordenor.djsnakemagentariddimsong.";
  private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>
      asList(Audio314546.class, Audio314561.class, Audio314571.class);
  /**
   * View over the second and third entries of SCREENS, used by the tests that touch the shuffle
   * and repeat indicators and the options menu.
   */
  private static final List<Class<? extends Activity>> FULL_SCREENS =
      SCREENS.subList(1, 3);

  /**
   * Reassigned by every launch; the helpers below always act on the latest screen and its host.
   */
  private AppHost host;
  private Activity screen;
  private AudioService player;

  @Before
  public void everyTrackLastsAMinute() {
    // Answers every data source with duration LENGTH and preparation delay 0, so any tapped track
    // is prepared at once and ends after exactly 60000 ms of looper time.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
  }

  /**
   * The player is looked up after the launch and from the same host, so when two launches share a
   * host the second screen and the test see the same service.
   */
  private void launch(final AppHost appHost, final Class<? extends Activity> type) {
    host = appHost;
    screen = host.launch(type).get();
    player = host.service(AudioService.class);
  }

  /**
   * Measures and lays out the list at 1080 by 5000 pixels on every call, so view holders exist and
   * are rebound after each action; without a layout findViewHolderForAdapterPosition returns null,
   * and the tall height keeps rows up to position 4 bound.
   */
  private View row(final int position) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 1080, 5000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(final View view, final int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Searches the whole decor view rather than one row, for ids anywhere on the screen.
   */
  private String text(final int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  /**
   * Like click, menu and play, finishes with host.run() so whatever the action started has been
   * processed before the caller asserts.
   */
  private void tap(final int position) {
    row(position).performClick();
    host.run();
  }

  private void click(final int id) {
    screen.findViewById(id).performClick();
    host.run();
  }

  private void menu(final int id) {
    shadowOf(screen).clickMenuItem(id);
    host.run();
  }

  /**
   * Advancing the main looper's clock moves the shadow player's position and fires its completion
   * or scheduled error once the offset is reached; host.run() then handles what that triggered.
   */
  private void play(final long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    host.run();
  }

  /** The title line, and pause showing instead of play while playing. */
  private void assertShows(final String title, final boolean playing) {
    assertEquals(title, text(R.id.track_title));
    // Exactly one of play and pause must be VISIBLE and the other GONE; INVISIBLE fails both
    // checks.
    assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  /**
   * Filters everything broadcast since this host's application was created, so tests compare
   * counts before and after an action rather than absolute sizes, except where the host is fresh.
   */
  private List<Intent> broadcasts(final String name) {
    final List<Intent> found = new ArrayList<Intent>();
    for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      if ((PACKAGE + "broadcast." + name).equals(intent.getAction())) {
        found.add(intent);
      }
    }
    return found;
  }

  /**
   * Resource id the repeat indicator's current drawable was inflated from, compared with the two
   * repeat icon drawables.
   */
  private int repeatIcon() {
    return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
        .getCreatedFromResId();
  }

  /**
   * Tests compare this filter only with filters captured earlier from the same indicator, never
   * with a fixed value.
   */
  private ColorFilter shuffleTint() {
    return ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
  }

  @Test
  public void tappingARowPlaysThatTrack() {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(new AppHost(), type);
      tap(1);
      final String title = text(row(1), R.id.row_title);
      assertTrue(type.getSimpleName(), player.isPlaying());
      assertEquals(title, player.getCurrentItem().title);
      assertShows(title, true);
      assertEquals("Playing", text(row(1), R.id.row_state));
      assertTrue(row(1).isSelected());
      assertFalse(row(0).isSelected());
      final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
      assertTrue(bar.isEnabled());
      assertEquals(LENGTH, bar.getMax());
      assertEquals("1:00", text(R.id.time_total));
      play(10500);
      assertEquals(player.getCurrentPosition(), bar.getProgress(), 1000);
      assertTrue(bar.getProgress() >= 9000);
      assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }
  }

  @Test
  public void playPausePreviousNextAndSeekDriveThePlayer() {
    for (final Class<? extends Activity> type : SCREENS) {
      launch(new AppHost(), type);
      tap(0);
      final String first = text(row(0), R.id.row_title);
      play(5000);
      click(R.id.pause);
      final int paused = player.getCurrentPosition();
      assertTrue(type.getSimpleName(), player.isPaused());
      assertShows(first, false);
      assertEquals("Paused", text(row(0), R.id.row_state));
      click(R.id.play);
      assertTrue(player.isPlaying());
      assertShows(first, true);
      // Resumed where it was, not started again.
      assertEquals(paused, player.getCurrentPosition(), 100);

      click(R.id.next);
      assertShows(text(row(1), R.id.row_title), true);
      assertEquals("Playing", text(row(1), R.id.row_state));
      click(R.id.prev);
      assertShows(first, true);
      assertTrue(row(0).isSelected());

      final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
      final int seeks = broadcasts("POSITION_CHANGED").size();
      // Calls the listener directly with fromUser true, as a drag reports it.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      host.run();
      assertEquals(30000, player.getCurrentPosition(), 100);
      assertEquals(30000, bar.getProgress());
      assertEquals("0:30", text(R.id.time_current));
      assertEquals(seeks + 1, broadcasts("POSITION_CHANGED").size());
    }
  }

  @Test
  public void previousAndNextMoveTheListWhileThePlayerHasAnotherPlaylist() {
    for (int i = 0; i < SCREENS.size(); i++) {
      final AppHost shared = new AppHost();
      launch(shared, SCREENS.get((i + 1) % SCREENS.size()));
      tap(0);
      final AudioItem elsewhere = player.getCurrentItem();
      launch(shared, SCREENS.get(i));
      click(R.id.next);
      assertTrue(SCREENS.get(i).getSimpleName(), row(1).isSelected());
      assertFalse(row(0).isSelected());
      click(R.id.prev);
      assertTrue(row(0).isSelected());
      assertFalse(row(1).isSelected());
      assertSame(elsewhere, player.getCurrentItem());
      assertTrue(player.isPlaying());
    }
  }

  @Test
  public void shuffleAndRepeatChangeShowAndAreKeptForTheNextStart() {
    for (final Class<? extends Activity> type : FULL_SCREENS) {
      launch(new AppHost(), type);
      final ColorFilter off = shuffleTint();
      click(R.id.indicator_shuffle);
      assertEquals(type.getSimpleName(), "Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
      final ColorFilter on = shuffleTint();
      assertNotEquals(off, on);
      click(R.id.indicator_repeat);
      assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
      assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
      click(R.id.indicator_repeat);
      assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
      assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

      menu(R.id.repeat_mode_off);
      assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
      menu(R.id.shuffle_mode_off);
      assertEquals(Playlist.PlayOrder.SEQUENTIAL, player.getPlayOrder());
      assertEquals(off, shuffleTint());
      menu(R.id.shuffle_mode_on);
      menu(R.id.repeat_mode_single);
      assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
      assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

      launch(new AppHost(), type);
      assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
      assertEquals(on, shuffleTint());
      assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
      // Back to shuffle and repeat off, which the screens share, for the next screen.
      click(R.id.indicator_shuffle);
      click(R.id.indicator_repeat);
      click(R.id.indicator_repeat);
    }
  }

  @Test
  public void menuStopStopsAndGoToCurrentTrackAnswers() {
    for (final Class<? extends Activity> type : FULL_SCREENS) {
      launch(new AppHost(), type);
      tap(1);
      play(3000);
      menu(R.id.stop);
      assertTrue(type.getSimpleName(), player.isStopped());
      assertShows(screen.getString(R.string.no_track), false);
      assertEquals("Stopped", text(row(1), R.id.row_state));
      assertEquals("0:00", text(R.id.time_current));
      menu(R.id.goto_current_track);
      assertEquals(screen.getString(R.string.no_current_track),
          ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void atATracksEndTheRepeatModeDecidesWhatPlays() {
    launch(new AppHost(), Audio314561.class);
    tap(0);
    play(LENGTH);
    assertShows("Magenta Beat", true);
    click(R.id.indicator_repeat);
    final int changes = broadcasts("TRACK_CHANGED").size();
    play(LENGTH);
    assertShows("Magenta Beat", true);
    assertEquals(changes + 1, broadcasts("TRACK_CHANGED").size());
    // Next by hand moves on, whatever the repeat mode.
    click(R.id.next);
    assertShows("Magenta Drop", true);

    click(R.id.indicator_repeat);
    tap(4);
    play(LENGTH);
    assertShows("Magenta Opening", true);
    click(R.id.prev);
    assertShows("Magenta Radio", true);

    click(R.id.indicator_repeat);
    tap(4);
    play(LENGTH);
    assertTrue(player.isStopped());
    assertShows(screen.getString(R.string.no_track), false);
    tap(4);
    click(R.id.next);
    assertTrue(player.isStopped());
    assertShows(screen.getString(R.string.no_track), false);
  }

  @Test
  public void shuffleFollowsTheShuffledOrderAndOffGoesBackToTheListOrder() {
    launch(new AppHost(), Audio314561.class);
    click(R.id.indicator_shuffle);
    // Read after shuffle is switched on, so it is the order the player will follow.
    final int[] order = ReflectionHelpers.getField(player.getPlaylist(), "order");
    tap(order[0]);
    for (int i = 1; i < order.length; i++) {
      play(LENGTH);
      assertEquals(order[i], player.getPlaylist().getCurrentIndex());
      assertTrue(player.isPlaying());
    }
    play(LENGTH);
    assertTrue(player.isStopped());

    click(R.id.indicator_shuffle);
    tap(0);
    for (int i = 1; i < order.length; i++) {
      click(R.id.next);
      assertEquals(i, player.getPlaylist().getCurrentIndex());
    }
  }

  @Test
  public void aTrackThatCannotBePlayedShowsTheError() {
    // A registered exception makes setting this source fail, so the track fails before it plays.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/riddim.mp3"),
        new IOException("unreadable"));
    final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
    // This source prepares normally, then reports an IO error once playback reaches 1000 ms.
    failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example.com:8000/"),
        failing);
    launch(new AppHost(), Audio314561.class);

    // The remote file can't be opened; the live stream fails a second into playing.
    for (final int position : new int[]{ 3, 4 }) {
      tap(position);
      play(1000);
      // The same message must reach the ERROR broadcast's extra and the title line, and the player
      // must be stopped.
      final String message = "Unable to play " + text(row(position), R.id.row_title);
      assertTrue(player.isStopped());
      final List<Intent> errors = broadcasts("ERROR");
      assertEquals(message,
          errors.get(errors.size() - 1).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
      assertShows(message, false);
    }
    // One ERROR broadcast per failing track, none repeated.
    assertEquals(2, broadcasts("ERROR").size());
  }
}
