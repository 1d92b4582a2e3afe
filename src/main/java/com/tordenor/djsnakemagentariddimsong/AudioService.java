/*
 * onStartCommand is the control path. Each action intent picks an index from the Playlist set with
 * setPlaylist, and playTrack builds a fresh MediaPlayer, chooses its data source and prepares it
 * asynchronously. onPrepared starts playback, and onCompletion or a cache broadcast moves on to
 * another track. state, trackLoaded and currentItem are the shared status. Every state change goes
 * through setState, which mirrors it into playlist.playerState and broadcasts STATE_CHANGED.
 * Without a playlist, most actions are ignored.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: assets from the app (under the playlist's audio
 * folder), remote files and live streams by their uri. Screens bind to it and drive it with the
 * play, pause, stop, next and previous actions; it answers with broadcasts. A remote track whose
 * file is downloaded plays from the cache folder; the cache's DOWNLOADED and ALREADY_IN_CACHE
 * broadcasts with AUTOPLAY play that track of the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Playing, Paused, Stopped, Preparing }

  private static final String PACKAGE = "com.tordenor.djsnakemagentariddimsong";
  static final String ACTION_START = PACKAGE + ".audio.action.START";
  private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
  private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
  private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
  private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
  private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

  /** Added to the TRACK_INDEX of a play request. */
  public int playlistOffset;

  /**
   * When false, START leaves a stopped player idle, and only PLAY, NEXT or PREVIOUS start tracks.
   */
  private boolean autoAdvance = true;
  private Playlist playlist;
  private MediaPlayer player;
  /**
   * True only between onPrepared and the next release; position, duration and seek check it so
   * they never touch an unprepared or released player.
   */
  private boolean trackLoaded;
  private AudioItem currentItem;
  /**
   * Set by playTrack when a non-asset track has no file at its cache path and therefore plays from
   * its uri.
   */
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
  }

  /**
   * Whether a START request alone starts the current track.
   */
  public void setAutoAdvance(final boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /**
   * True while playing a track from its uri rather than from the app or the cache.
   */
  public boolean isStreaming() {
    return isPlaying() && streaming;
  }

  public boolean isTrackLoaded() {
    return trackLoaded;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return ((currentItem != null) && (state != PlaybackState.Stopped) &&
        (currentItem.title != null)) ? currentItem.title : "";
  }

  /**
   * In milliseconds, -1 when no track is loaded.
   */
  public int getCurrentPosition() {
    return trackLoaded ? player.getCurrentPosition() : -1;
  }

  /**
   * In milliseconds, -1 when unknown.
   */
  public int getDuration() {
    return trackLoaded ? player.getDuration() : -1;
  }

  public void seekTo(final int position) {
    // Ignored until the track is prepared; POSITION_CHANGED carries the requested position, not
    // one read back from the player.
    if (trackLoaded) {
      player.seekTo(position);
      final Intent intent = newBroadcast("POSITION_CHANGED");
      intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
      sendBroadcast(intent);
    }
  }

  public void setRepeatMode(final Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.PlayOrder getPlayOrder() {
    return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_START.equals(action)) {
      // Only from Stopped, so a START while playing or paused does not restart the track.
      if (autoAdvance && (playlist != null) && (state == PlaybackState.Stopped)) {
        playTrack(playlist.getCurrentIndex());
      }
    } else if (ACTION_PLAY.equals(action)) {
      if (playlist != null) {
        // Example: with no TRACK_INDEX extra, current index 2 and playlistOffset 0, the index is
        // 2; with extra 3 and offset 5, it is 8.
        final int index = intent.getIntExtra(PACKAGE + ".extra.TRACK_INDEX",
            playlist.getCurrentIndex()) + playlistOffset;
        // Resumes instead of reloading only when paused on the same index and the item there still
        // matches the loaded one; a changed entry at that index is reloaded.
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index) &&
            AudioItem.areSame(playlist.getItem(index), currentItem)) {
          player.start();
          setState(PlaybackState.Playing);
        } else {
          playTrack(index);
        }
      }
    } else if (ACTION_PAUSE.equals(action)) {
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null) {
        // -1 means there is no next track under the repeat and order rules, so playback stops.
        final int index = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (index != -1) {
          playTrack(index);
        } else {
          stop();
        }
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        final int index = playlist.previous();
        // With no previous track, the current one starts again from the beginning.
        playTrack((index != -1) ? index : playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  private void playTrack(final int index) {
    // The old player is released first, so even a failed lookup below leaves no player behind.
    releasePlayer();
    final AudioItem item = playlist.getItem(index);
    // A missing item stops playback instead of failing.
    if (item == null) {
      stop();
      return;
    }
    // The index and currentItem are recorded before preparing, so the resume check in PLAY and the
    // list's current row already follow the new track while it loads.
    playlist.setCurrentIndex(index);
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      streaming = false;
      if (item.isAsset()) {
        final String folder = playlist.audioFolder;
        final AssetFileDescriptor descriptor = getAssets().openFd(
            ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
            descriptor.getLength());
        // The player keeps its own reference to the file, so the descriptor can be closed once
        // setDataSource returns.
        descriptor.close();
      } else {
        // A new AudioCacheMap is used only for createPath, which depends on the uri alone, so no
        // cache records are needed to find a downloaded file.
        final File downloaded = new File(new AudioCacheMap().createPath(item.uri));
        streaming = !downloaded.exists();
        player.setDataSource(streaming ? item.uri : downloaded.getPath());
      }
      // Listeners get Preparing and TRACK_CHANGED before prepareAsync, so a screen can show the
      // track while it loads.
      setState(PlaybackState.Preparing);
      sendBroadcast(newBroadcast("TRACK_CHANGED"));
      sendNowPlayingText();
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail(item);
    }
  }

  private void stop() {
    releasePlayer();
    // Stopping while already stopped sends no broadcasts, though any player is still released.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
      sendNowPlayingText();
    }
  }

  private void releasePlayer() {
    // Cleared first, so position and duration report -1 as soon as the player goes away.
    trackLoaded = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void fail(final AudioItem item) {
    releasePlayer();
    // Always broadcasts Stopped, even when already stopped, followed by an ERROR that names the
    // track title.
    setState(PlaybackState.Stopped);
    final Intent intent = newBroadcast("ERROR");
    intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", "Unable to play " + item.title);
    sendBroadcast(intent);
  }

  private void setState(final PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    final Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
    intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
    sendBroadcast(intent);
  }

  private void sendNowPlayingText() {
    final Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
    sendBroadcast(intent);
  }

  private static Intent newBroadcast(final String name) {
    final Intent intent = new Intent(PACKAGE + ".broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  @Override
  public void onPrepared(final MediaPlayer mediaPlayer) {
    // Called when prepareAsync completes; from here on, position, duration and seek reach the
    // player.
    trackLoaded = true;
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  /**
   * Follows the repeat mode and play order; stops after the last track unless repeating.
   */
  @Override
  public void onCompletion(final MediaPlayer mediaPlayer) {
    final int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
    if (index != -1) {
      playTrack(index);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
    // afterwards.
    fail(currentItem);
    return true;
  }

  private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Without a playlist the index is -1. Only a broadcast with AUTOPLAY set and a uri the
      // playlist finds starts a track, which then plays from the cache folder if its file exists.
      final int index = (playlist != null)
          ? playlist.indexOfUri(intent.getStringExtra(PACKAGE + ".extra.FROM_URI")) : -1;
      if (intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false) && (index != -1)) {
        playTrack(index);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    final IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
    filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    registerReceiver(cacheReceiver, filter);
  }

  @Override
  public void onDestroy() {
    // The receiver is removed first, so no cache broadcast can start a new player after the
    // release.
    unregisterReceiver(cacheReceiver);
    releasePlayer();
    super.onDestroy();
  }
}
