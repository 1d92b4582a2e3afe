/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService (playback)
 * and AudioCacheService (downloads) from it. onStart binds both services and registers three
 * broadcast receivers; the connections hand the playlist to the player and start an
 * AudioCacheSyncTask, and the receivers keep the seek bar, play/pause buttons, title and rows in
 * step with the player. The playlist is built from resource arrays, or, when expandable, loaded or
 * expanded by Audio314561_PlaylistManager, which answers by broadcast and shares its result
 * through a static current playlist. onStop saves, cancels, unbinds and unregisters all of it.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio314561 displays the contents of a playlist defined in a Resources XML file.
 * Tapping on a track plays it.
 */
public class Audio314561 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /*
   * Inner and Anonymous Classes
   */

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles the player's broadcasts. Every action is ignored unless the service holds the same
     * playlist as this activity, so a track started from another screen never moves this screen's
     * seek bar or title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action alone selects the branch; the extras read in each branch are specific to that
      // action.
      final String action = intent.getAction();
      // Nothing to do if we are not playing a track from this activity
      if (!isPlayingThisPlaylist())
        return;

      // STATE_CHANGED carries the new state as the name of an AudioService.PlaybackState constant.
      // A missing or unknown name returns early, so neither the row refresh nor the cache sync at
      // the end of this branch runs.
      if ("com.tordenor.djsnakemagentariddimsong.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString =
            intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.STATE");
        intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE", 0);
        if (stateString == null) {
          return;
        }
        final AudioService.PlaybackState state;
        try {
          // Enum.valueOf throws IllegalArgumentException for a name that matches no constant; that
          // is the only failure caught here.
          state = AudioService.PlaybackState.valueOf(stateString);
        } catch (IllegalArgumentException e) {
          return;
        }
        switch (state) {
          // Playing: updateSeekBar also schedules progressUpdater, which then ticks once a second.
          // The blink timer is stopped and the time view forced visible because a pause may have
          // left it hidden mid-blink.
          case Playing: {
            updateSeekBar();
            updatePlayPauseVisibility(true);
            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
            break;
          // Paused: the time text starts blinking; each timer tick flips currentTimeView between
          // VISIBLE and INVISIBLE through the runnable given to blinkTimer.
          case Paused: {
            updatePlayPauseVisibility(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
            break;
          // onStop clears seekBar, so a Stopped broadcast arriving before the next updateSeekBar
          // looks the view up again before resetting it.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            // Position text goes back to the start together with the seek bar.
            setCurrentTimeText("0:00");
            updatePlayPauseVisibility(false);
            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked only when it isn't already the no_track text, so a "no track"
            // message survives a stop.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
            break;
          // Preparing: the service's now-playing text is shown before playback begins, the pause
          // button is shown, and the position is reset to the start of the new track.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
          }
            break;
          default:
            // Do nothing
        }
        // After any recognized state the whole list is rebound, so each row is redrawn against the
        // new player state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The cache sync marks the player's track as its state changes.
        startCacheSync();
      } else if ("com.tordenor.djsnakemagentariddimsong.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED: when seekBar is null (before the first updateSeekBar or after onStop)
        // the update is dropped. A missing extra gives 0, which shows as the start.
        if (seekBar != null) {
          final int position = intent.getIntExtra(
              "com.tordenor.djsnakemagentariddimsong.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.tordenor.djsnakemagentariddimsong.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlayingText = intent.getStringExtra(
            "com.tordenor.djsnakemagentariddimsong.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows the no_track string. When the player is stopped and the title
        // isn't already no_track, the text is blanked instead; for example a stopped player
        // reporting "Song A" leaves the title empty.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.tordenor.djsnakemagentariddimsong.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.tordenor.djsnakemagentariddimsong.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a broadcast without the extra changes nothing.
        final String errorMessage = intent.getStringExtra(
            "com.tordenor.djsnakemagentariddimsong.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Cache broadcasts need no activity updates
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles replies from Audio314561_PlaylistManager. LOADED and EXPANDED install the manager's
     * playlist; NOT_LOADED falls back to a fresh expansion; ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist field is replaced, so it compares against the old playlist.
        // It is also true when the service holds no playlist at all, so the new list is then
        // handed to the service below.
        final boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat and shuffle are read from preferences and written over whatever the stored
        // playlist carried, so the user's last choice wins over the saved file.
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.PlayOrder playMode = loadShuffleMode();
        // The manager passes its result through this static, not through the intent; null means
        // nothing usable was produced and the whole update is skipped.
        final Playlist storedPlaylist = Audio314561_PlaylistManager.getCurrentPlaylist();
        if (storedPlaylist != null) {
          playlist = storedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playMode;

          // Aligns the loaded playlist's selected track and player state with what the service is
          // playing before the list is redrawn from it.
          updateServicePlaylist(playlist);

          // Refresh viewed playlist
          refreshList();
          // Indicators are re-read from preferences, matching the values just written into the
          // playlist.
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Save playlist back to disk
          savePlaylist();

          // If playing from this activity update service playlist too
          if (playing) {
            // Offset 0 with the replaced playlist; the playlist instance the service now holds is
            // the one the list shows.
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
          }

          // Re-syncs seek bar, times and play/pause icons with the service, which may now hold the
          // new playlist.
          updateSeekBar();
          // icon states are handled by updateSeekBar
          if ((audioService != null) && isPlayingThisPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be used, so the list is rebuilt from resources; the manager will
        // answer with PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same installation as PLAYLIST_LOADED, except the playlist is not saved here:
        // expandPlaylist already asks the manager to save after expanding.
        final boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.PlayOrder playMode = loadShuffleMode();
        final Playlist storedPlaylist = Audio314561_PlaylistManager.getCurrentPlaylist();
        if (storedPlaylist != null) {
          playlist = storedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playMode;

          updateServicePlaylist(playlist);

          // Refresh viewed playlist
          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // If playing from this activity update service playlist too
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
          }
        }

        // The spinner stops even when the manager produced no playlist, so a failed expansion
        // doesn't leave it running.
        stopRefreshAnimation();
      } else if ("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do
      } else if ("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The status arrives as the name of a PlaylistStatus constant; null or unknown names are
        // ignored.
        final String statusString = intent
            .getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status;
          try {
            status = Enum.valueOf(PlaylistStatus.class, statusString);
          } catch (IllegalArgumentException e) {
            return;
          }
          // Only ERROR_EXPANDING has a visible effect: it ends the refresh animation started by
          // expandPlaylist.
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              // Do nothing
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache entries of this playlist with the files on disk and with
   * the player, returning a boxed Boolean telling whether any entry changed. The activity field
   * must be set before execute, as startCacheSync does; each instance runs once.
   */
  final class AudioCacheSyncTask extends AsyncTask {

    // References
    Audio314561 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Stays false when there is no playlist or no cache service, so onPostExecute does nothing.
      boolean playlistChanged = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // With caching disabled allowDelete is false, and every entry flagged downloaded is then
        // marked not downloaded, because the file check below is skipped.
        final boolean allowDelete = CachePreferences.isCacheEnabled();
        final boolean queueEnabled = CachePreferences.isQueueEnabled();
        if (activity.audioService != null) {
          // playing means the service holds this playlist. Otherwise current is AudioItem.empty(),
          // which item.matches compares each track against, and the player-sync step below is
          // skipped for every track.
          final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem current = playing ? activity.audioService.getCurrentItem() :
              AudioItem
                  .empty();
          final int trackCount = activity.playlist.size();
          // isCancelled is checked per track, so a newer sync or onStop cuts the loop short.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean itemMatched = item.matches(current);

              // Cache sync
              if (activity.cacheService.hasItem(uri)) {
                // Check download status
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                // The downloaded flag is re-verified: it is reset to false and set back to true
                // only if caching is enabled, the uri is non-empty, and a file exists at the cache
                // path for that uri.
                boolean exists = cacheItem.downloaded;
                if (exists) {
                  exists = false;
                  if (allowDelete) {
                    // Check that file exists
                    if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                      final File file = new File(activity.cacheService.getPath(uri));
                      if (file.exists()) {
                        exists = true;
                      }
                    }
                  }
                  // A flag that fails verification is cleared in the service and reported as a
                  // change, so the row is redrawn.
                  if (!exists) {
                    activity.cacheService.setDownloaded(uri, false);
                    playlistChanged = true;
                  }
                }
                // Check player status to act on queued tracks
                final CacheItem.CacheState state = cacheItem.state;
                // With queueing on, a QUEUED entry starts its download here unless the item is not
                // downloadable or is a live stream; the two false flags match the "queue download"
                // menu action.
                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) ||
                    (state == CacheItem.CacheState.STREAMING)) {
                  // A cache entry left as PLAYING or STREAMING for a track the player is not on is
                  // reset to STOPPED.
                  if (!playing || !itemMatched) {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }

              // Player sync
              if (playing && itemMatched) {
                // Player sync: the matched track gets STREAMING or PLAYING while the service
                // plays, PAUSED while paused, and nothing when stopped. Each set marks a change,
                // so while playing every sync ends in a list refresh.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                    playlistChanged = true;
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                    playlistChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        } else {
          // Without a player only the download status is checked
          final int trackCount = activity.playlist.size();
          // Without a bound player only the download flags are verified, using the same file check
          // as above.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;

              // Check download status
              if (activity.cacheService.hasItem(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                boolean exists = cacheItem.downloaded;
                if (exists) {
                  exists = false;
                  if (allowDelete) {
                    // Check that file exists
                    if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                      final File file = new File(activity.cacheService.getPath(uri));
                      if (file.exists()) {
                        exists = true;
                      }
                    }
                  }
                  if (!exists) {
                    activity.cacheService.setDownloaded(uri, false);
                    playlistChanged = true;
                  }
                }
              }
            }
          }
        }
      }

      // The raw AsyncTask returns Object, so the result is boxed and unboxed again in
      // onPostExecute.
      return new Boolean(playlistChanged);
    }

    @Override
    protected final void onPostExecute(Object boxedPlaylistChanged) {
      // Runs on the UI thread with the value from doInBackground; the unboxing cannot see null
      // because doInBackground always returns a Boolean.
      final boolean playlistChanged = (Boolean) boxedPlaylistChanged;

      // Notify adapter and its contained views that might need to be updated.
      if (!isCancelled() && playlistChanged) {
        // A refresh happens only if something changed and the task wasn't cancelled meanwhile.
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
    }

    /**
     * Nothing to undo on cancel: the task only calls the cache service and touches no views from
     * the background.
     */
    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Starts a new cache sync, cancelling one still running.
   */
  private void startCacheSync() {
    // cancel(true) lets the running loop stop at its next isCancelled check; a new task is created
    // every time because an AsyncTask instance can execute only once.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new AudioCacheSyncTask();
    // The task reads everything through this reference, so it must be set before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /*
   * Private constants
   */

  private static final String EVENT_NAME_EXTENSION = "_event";

  private static boolean sAutoPlayEnabled = true;

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

  /*
   * Private variables
   */

  // Saved state
  private String statusText;
  /**
   * Set from the toolbar swatch and used as the background of the music controls.
   */
  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate then fills it from ThemeHelper, and the share action uses
   * it to get the app name.
   */
  int themeColor = -1;

  // Services
  private AudioService audioService;
  /**
   * serviceBound becomes true in onServiceConnected; serviceBindRequested is set as soon as
   * bindService is called so onStart and playTrackAt don't bind twice before the connection
   * arrives. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Non-null only after cacheConnection connects; callers check it and fall back to starting
   * AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Connection to AudioService. On connect it stores the service, syncs the UI, reconciles
   * playlists and, if playFromStart is set, starts the first track.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Obtain player reference from binder
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // Initialize UI elements
      updateSeekBar();
      // icon states are handled by updateSeekBar
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // If no playlist is stored by the service hand it the current playlist.
      if ((playlist != null) && (audioService != null)) {
        final Playlist storedPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this activity's list with
        // auto-advance off.
        if ((storedPlaylist == null) || (storedPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playlistOffset = 0;
          audioService.setAutoAdvance(false);
        } else if (playlist.isSamePlaylist(storedPlaylist)) {
          playlist = storedPlaylist;
          audioService.playlistOffset = 0;
          audioService.setAutoAdvance(false);
          final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(storedPlaylist);
          }
        }
      }

      // Trigger playback of the selected track if flag is set
      if ((playlist != null) && (audioService != null)) {
        // playFromStart is consumed once; onCreate sets it to false, so this only fires if
        // something sets it before the connection arrives.
        if (playFromStart) {
          playTrackAt(0);
          playFromStart = false;
        }
      }

      // Indicators follow the stored preferences, not the service.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // audioService is left as it was; only the bound flag changes, so onStop won't unbind a
      // connection that is gone.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService; on connect it asks the service to load this screen's cache
   * file and runs a first cache sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      // Obtain cache reference from binder
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;

      // Begin playlist load queuing
      cacheService.queueLoad("Audio314561_cache.dat");
      // The first sync runs as soon as the cache is reachable, whether or not the player is bound
      // yet.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      // Drops any pending cache load that belonged to the lost connection.
      pendingCacheLoad = null;
    }
  };

  // State data
  private AudioCacheSyncTask cacheSyncTask;
  /**
   * The list on screen. It can be replaced by the manager's result, by the service's own instance
   * in onServiceConnected, or by the resource-built list in onCreate.
   */
  private Playlist playlist;
  /**
   * True when the track resources need the playlist manager; then loading, expanding, saving and
   * the refresh action all apply. Kept across recreation in the saved state.
   */
  private boolean playlistExpandable;
  private boolean playFromStart;
  /**
   * The running track-info fetch, if any; cleared when it finishes and cancelled from the progress
   * dialog or onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, saved with the instance state and re-applied after the
   * dialog is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track-info dialog (id 2) should show its data; onPrepareDialog fills the views
   * only when it is set, and its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched. It is parcelled into the saved state, so after
   * recreation onCreate sees a fetch in progress and loads the saved playlist whatever its age.
   */
  AudioItem pendingTrackItem;
  /**
   * Saved and restored with the instance state; a live stream is queried remotely only when its
   * uri differs from this value.
   */
  volatile String lastFailedUri;
  /**
   * Whether the options menu keeps its refresh item; set in onCreate from playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then starts it.
   */
  private boolean startProgressWhenReady;
  /**
   * The menu's refresh item; its action view is expanded to show the spinner and collapsed to hide
   * it.
   */
  private MenuItem refreshItem;
  private boolean retainingInstance;

  // Options
  private int activeControlColor = -536870913;
  private int inactiveControlColor = -536870913;
  private boolean shareMenuEnabled = true;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  // UI state
  private Toast toast = null;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means no pending request. The type is 1, 2 or 3 (ringtone, notification, alarm) and doubles
   * as the permission request code; the value is the list position of the chosen track.
   */
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  private boolean blinkVisible = false;
  /**
   * Each tick alternates the current-time text between visible and hidden; blinkVisible records
   * which state the next tick applies.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Request code for the system write-settings screen, recognized in onActivityResult.
   */
  private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;
  private int displayRotation = -1;

  // Task handlers
  private final Handler uiHandler = new Handler();
  /**
   * Polls the service once a second while it plays; it stops rescheduling itself as soon as
   * isPlaying is false. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Posting through the seek bar ties the callback to that view's message queue.
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoadTask pendingCacheLoad;

  /**
   * Gives "audio_event": the lower-cased type plus the suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + EVENT_NAME_EXTENSION;
  }

  /*
   * Private methods
   */

  private String getListeningText(final AudioItem item) {
    // Builds the share text for one item: the title with any artist, album and year in
    // parentheses, then the uri if it is shareable. For title "Song", artist "A" and album "B"
    // with no year, the text is "Song (A, B)". An item without a title uses its uri or nothing;
    // null gives an empty text.
    String text;
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // The uri is appended with a separating space only when the item says it can be shared.
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        final String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    // The assembled text is inserted into the listening_to format string, so the result is never
    // empty even when text is.
    return getString(R.string.listening_to, text);
  }

  /**
   * Maps one RingtoneManager type to its display name. Any other value, including combined flags,
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int ringtoneTypeFlags) {
    String ringtoneTypeName = null;

    switch (ringtoneTypeFlags) {
      case RingtoneManager.TYPE_RINGTONE: {
        ringtoneTypeName = getString(R.string.ringtone);
      }
        break;

      case RingtoneManager.TYPE_NOTIFICATION: {
        ringtoneTypeName = getString(R.string.notification_sound);
      }
        break;

      case RingtoneManager.TYPE_ALARM: {
        ringtoneTypeName = getString(R.string.alarm_sound);
      }
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneTypeFlags);
    }

    return ringtoneTypeName;
  }

  /**
   * Checks each precondition in turn and shows a toast on the first one that fails: storage
   * mounted, a playlist, a valid position, not a live stream, and telephony for a ringtone. Only
   * then is SetRingtoneService started with the item, its audio folder and the type.
   */
  private void setAsSound(final int position, final int ringtoneTypeFlags) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Live streams have no fixed file to copy, so they are refused for every type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneAvailable() && (ringtoneTypeFlags == RingtoneManager.TYPE_RINGTONE)) {
            Toast
                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(Audio314561.this, SetRingtoneService.class);
            intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.AUDIO_FOLDER",
                playlist.audioFolder);
            intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_TYPE",
                ringtoneTypeFlags);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Selects a track and starts it in the player. The index is set on the playlist even when
   * nothing can play yet; the item comes from the adapter, so the position is an adapter position.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is assigned in onCreate, so this must not run before it.
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
    if ((item != null) && (audioService != null)) {
      // Start player service
      audioService.setPlaylist(playlist);
      audioService.playlistOffset = 0;
      audioService.setAutoAdvance(false);
      // The play action plus TRACK_INDEX start playback through startService, so the service keeps
      // running after unbinding.
      final Intent intent = new Intent(audioService.getPlayAction(), null, Audio314561.this,
          audioService.getClass());
      intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TRACK_INDEX", position);
      startService(intent);

      // Make sure title is updated if dealing with an already playing audio
      titleView = null;

      // Bind to service
      if (!serviceBound) {
        // Binding with the same intent; the connection callback then syncs the UI and playlists.
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // If already connected we still need to initialize interface
        updateSeekBar();
        // icon states are handled by updateSeekBar
      }
    }
  }

  /**
   * Syncs seek bar, times, title and play/pause icons with the service. The seek bar is looked up
   * again on each call because onStop clears the cached view; it is enabled only while the service
   * holds this playlist.
   */
  void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          // The service duration becomes the bar maximum, so positions from the service and the
          // bar share one scale.
          seekBar.setMax(audioService.getDuration());
          // titleView is null after playTrackAt or onStop, which is used here as the cue to pull
          // the title from the service again.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second poll; progressUpdater reschedules itself only while the
            // service keeps playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only when the service is on this playlist; the time text
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress,
                                        final boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        // audioService is non-null in this branch, checked by the condition above.
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        // A disabled bar keeps the user from seeking a track from another playlist or with no
        // service.
        seekBar.setEnabled(false);
      }
    }
  }

  private void startRefreshAnimation() {
    // Wait for refreshItem to be populated
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      // Since refreshItem hasn't been populated yet it will potentially be reset by a call to
      // onCreateOptionsMenu. Because of that we set startProgressWhenReady and let
      // onCreateOptionsMenu call this method again.
      startProgressWhenReady = true;
    }
  }

  /**
   * Stops the refresh animation.
   */
  void stopRefreshAnimation() {
    // Safe to call with no menu yet; the pending-start flag is always cleared so
    // onCreateOptionsMenu won't restart the spinner.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Rebuilds the playlist from resources through the manager. A fresh, empty playlist with this
   * screen's id and stored modes is published as the manager's current playlist before the service
   * starts, the resource array ids go in the intent, and PLAYLIST_EXPANDED carries the result
   * back.
   */
  private void expandPlaylist() {
    // Start playlist manager task
    final Intent intent = new Intent(
        "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio314561_PlaylistManager.class);

    final Playlist.PlaylistBuilder playlistBuilder =
        new Playlist.PlaylistBuilder(this);
    // The same id onCreate gives the resource-built playlist.
    playlistBuilder.id = "Audio314561/playlist_794971_702461_314561";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.playOrder = loadShuffleMode();
    playlistBuilder.repeatMode = loadRepeatMode();
    playlistBuilder.managerClassName = getClass().getName();
    Audio314561_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio314561_track_files);
    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio314561_track_titles);
    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio314561_track_descriptions);
    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio314561_track_types);
    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
        "Audio314561_playlist.json");
    // Asks the manager to write the expanded list to the JSON file itself, which is why the
    // PLAYLIST_EXPANDED branch does not call savePlaylist.
    intent.putExtra(
        "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist: creates the adapter on first use and otherwise swaps in the
   * playlist, then restores the saved scroll index. Nothing happens before onCreate sets
   * recyclerView.
   */
  void refreshList() {
    // Check if recyclerView is initialized
    if (recyclerView != null) {
      AudioListAdapter adapter;

      // Setup adapters
      if (recyclerView.getAdapter() == null) {
        adapter =
            new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio314561);
        recyclerView.setAdapter(adapter);
      } else {
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore list position
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // listIndex is written by savePlaylistState; 0 is used when it was never saved.
        final int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Start playing if requested
      if (playFromStart) {
        if ((playlist != null) && (audioService != null)) {
          final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          // Autoplay starts only when the player is stopped, or paused on a different playlist, so
          // it never interrupts playback of this one.
          if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
            playTrackAt(0);
          }
          // The flag is cleared only when the check could run; without a playlist or service it
          // waits for a later call.
          playFromStart = false;
        }
      }
    }
  }

  /**
   * Stores the scroll index, player state and current track in this activity's private
   * preferences. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible or
   * the list is empty; that is stored as 0.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes the playlist through the manager's static slot before starting the SAVE action,
   * since the manager reads the list from there, not from the intent.
   */
  private void savePlaylist() {
    final Intent playlistManagerIntent =
        new Intent("com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.SAVE",
            null, Audio314561.this, Audio314561_PlaylistManager.class);
    playlistManagerIntent.putExtra(
        "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
        "Audio314561_playlist.json");
    Audio314561_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistManagerIntent);
  }

  // Update the selected track and player state of the loaded playlist to match the service
  private void updateServicePlaylist(final Playlist loadedPlaylist) {
    // Only changes something when both the service and a loaded playlist exist; without the
    // service the loaded list keeps its own index and state.
    if ((audioService != null) && (loadedPlaylist != null)) {
      final Playlist runtimePlaylist = audioService.getPlaylist();
      if (runtimePlaylist != null) {
        Playlist.prepareComparison();
        // The check is against the playlist field; the receivers have already assigned the loaded
        // list to it. When the contents match, the selected index is left alone.
        if (!runtimePlaylist.contentEquals(playlist)) {
          // A different playlist in the service leaves both it and the loaded list untouched.
          if (!runtimePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // Update selected item
          int selectedTrackIndex = runtimePlaylist.getCurrentIndex();
          // The service playlist's own index is trusted only if the item there is the one the
          // service plays. Otherwise the loaded list is searched by item, then by uri; for example
          // if the service plays Y and the loaded list holds Y at 4, index 4 is selected.
          if ((selectedTrackIndex == -1) ||
              !AudioItem.areSame(runtimePlaylist.getItem(selectedTrackIndex),
                  audioService.getCurrentItem())) {
            final AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              selectedTrackIndex = loadedPlaylist.indexOf(currentTrack);
              if (selectedTrackIndex == -1) {
                selectedTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              selectedTrackIndex = -1;
            }
          }
          // An index not found (-1) or out of range leaves the loaded list's selection unchanged.
          if (loadedPlaylist.isValidIndex(selectedTrackIndex)) {
            loadedPlaylist.setCurrentIndex(selectedTrackIndex);
          }
        }
        // Update player state
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }

      // Update runtime playlist
      audioService.setPlaylist(loadedPlaylist);
      audioService.playlistOffset = 0;
    }
  }

  /**
   * -1 means no explicit color: the active color then comes from the toolbar theme's text color,
   * and is left as before when no toolbar theme is set. Inactive starts equal to active and
   * becomes the theme's secondary color when a toolbar theme exists.
   */
  private void applyThemeColors(int newControlColor) {
    if (newControlColor == -1) {
      int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeControlColor = ThemeAttributes
            .getTextColor(ThemeAttributes.getThemedContext(Audio314561.this, theme));
      }
    } else {
      activeControlColor = newControlColor;
    }
    inactiveControlColor = activeControlColor;
    {
      int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        inactiveControlColor = ThemeAttributes.getSecondaryColor(
            ThemeAttributes.getThemedContext(Audio314561.this, theme), activeControlColor);
      }
    }

    // Transport buttons, title and times get the active color; shuffle and repeat start inactive
    // until their update methods recolor them for the current mode.
    final ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeControlColor);
    }
    final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeControlColor);
    }

    final ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeControlColor);
    }
  }

  /**
   * Empty and null messages are ignored. One Toast is reused, so each new message replaces the
   * text of that single toast.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Stores the pending ringtone request and asks the user to grant settings write access. OK opens
   * the system screen for this package with the request code that onActivityResult checks;
   * negative or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(final int type, final int value) {
    pendingRequestType = type;
    pendingRequestValue = value;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.tordenor.djsnakemagentariddimsong"));
                startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
              }
              break;

              default: {
                pendingRequestType = -1;
                pendingRequestValue = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestValue = -1;
          }
        }
    );
  }

  /**
   * Returns true only for a non-null uri that differs from lastFailedUri. A null uri always gives
   * false.
   */
  private boolean differsFromLastFailedUri(final String uri) {
    boolean differs = false;

    if (uri != null) {
      if (!uri.equals(lastFailedUri)) {
        differs = true;
      }
    }

    return differs;
  }

  /**
   * Shows the info dialog for an item once its data is known. Work is posted to uiHandler because
   * callbacks can come from a background thread; the task and pending item are cleared first so
   * later dialogs start clean.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult dlResult) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // Removing dialog 3 closes the progress dialog rather than hiding it, so the next fetch
          // creates a new one.
          removeDialog(3);

          // Update dialog
          final String newline = System.getProperty("line.separator");
          // DownloadResult.empty() is compared by identity; any other non-null result carries
          // stream data. A non-empty song title is placed two line separators below the item
          // title.
          if ((dlResult != null) && (dlResult != DownloadResult.empty())) {
            if (dlResult.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + dlResult.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The stream data block lists online state, listeners, peak, maximum and bitrate, one
            // per line.
            trackInfoShoutcast =
                ((dlResult.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, dlResult.currentListeners,
                        dlResult.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, dlResult.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, dlResult.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, dlResult.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream items show no tag fields, so album, artist and year are blanked.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Set before showDialog because onPrepareDialog fills the views only when this flag is
          // true.
          showingTrackInfo = true;

          showDialog(2);

          differsFromLastFailedUri(item.uri);
        }
      });
    }
  }

  /**
   * Exactly one of the two buttons is visible. The pause button shows only when the player is
   * playing and on this playlist, so a track from another playlist still offers play.
   */
  private void updatePlayPauseVisibility(final boolean playing) {
    final boolean showPauseButton = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * One listener serves both buttons; it tells them apart through the choice argument.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(
        this)
        .setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
        cancelListener).create().show();
  }

  /**
   * Records the pending request, then sets the sound at once if storage permission is held.
   * Otherwise permission is requested with the ringtone type as request code, after a rationale
   * dialog when the user denied it before; onRequestPermissionsResult completes the request.
   */
  private void checkStoragePermissionThenSet(final int ringtoneType, final int menuItemId) {
    pendingRequestType = ringtoneType;
    pendingRequestValue = menuItemId;
    // Check for storage permission
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Previously denied case
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain the request before asking again
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses pendingRequestType as the request code; it still holds the ringtone
                    // type set at the top of this method.
                    ActivityCompat.requestPermissions(Audio314561.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                    break;

                  default: {
                    pendingRequestType = -1;
                    pendingRequestValue = -1;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
              }
            });
      } else {
        // Request permission - no previous denial
        ActivityCompat.requestPermissions(Audio314561.this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    } else {
      // Permission was already granted
      switch (ringtoneType) {
        // Types 1, 2 and 3 map to the RingtoneManager constants; menuItemId is the track's list
        // position.
        case 1: { // Ringtone
          setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case 2: { // Notification sound
          setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case 3: { // Alarm sound
          setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
        default: {
        }
      }
      // Reset request types
      pendingRequestType = -1;
      pendingRequestValue = -1;
    }
  }

  /**
   * The view is looked up once and cached; onStop does not clear this one.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText keeps the text even when the view is missing, so it can be saved and restored with
   * the instance state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * OFF uses the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
   * ALL_TRACKS the repeat icon ending with the active tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr
              .colorPrimary));
          repeatView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps the current drawable; every other mode resets the
   * shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.PlayOrder mode) {
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Reads the repeat mode shared by the audio screens, defaulting to OFF. The fallback to the
   * playlist or service applies only when getSharedPreferences returns null; a stored name that is
   * not a constant makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    final SharedPreferences preferences = getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      result =
          Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    // Fall back to the playlist or the service
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Applies a repeat mode everywhere it lives: service, playlist, indicator and shared
   * preferences, then shows the description when it is non-empty.
   */
  private void setRepeatMode(final Playlist.RepeatMode newMode, final String description) {
    // Set for audio service
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    // Store for audio activity screen elements
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);

    // Store for next use
    final SharedPreferences preferences = getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        // commit writes synchronously, so loadRepeatMode sees the new value at once.
        editor.commit();
      }
    }

    // Show description for new mode if available
    if (description != null) {
      if (description.length() > 0) {
        showToast(description);
      }
    }
  }

  // Load the current shuffle mode
  private Playlist.PlayOrder loadShuffleMode() {
    // Reads the play order shared by the audio screens, defaulting to SEQUENTIAL; the fallback
    // applies only when preferences are null.
    Playlist.PlayOrder result = null;
    final SharedPreferences preferences = getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      result =
          Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE",
              Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.playOrder;
      } else if (audioService != null) {
        result = audioService.getPlayOrder();
      } else {
        result = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Applies a play order. Choosing SHUFFLE reshuffles the local playlist each time; the service's
   * list is reshuffled only when its order differs from this one, so a list already in the same
   * order is not shuffled twice.
   */
  private void setShuffleMode(final Playlist.PlayOrder newMode, final String description) {
    // Set the playback mode.
    if (playlist != null) {
      playlist.playOrder = newMode;
      if (newMode == Playlist.PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Check if service has playlist
    final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.playOrder = newMode;
      // Only shuffle the service playlist if its order does not match
      if (newMode == Playlist.PlayOrder.SHUFFLE) {
        // Without a local playlist nothing can be compared, so the service list is shuffled.
        if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(newMode);

    // Store the playback mode for the next audio activity.
    final SharedPreferences preferences = getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    // Show description for new mode if available
    if (description != null) {
      if (description.length() > 0) {
        showToast(description);
      }
    }
  }

  /**
   * True only when service and playlist both exist and the service holds the same playlist; most
   * player UI updates key off this.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23; earlier versions return true here.
   */
  private boolean canWriteSettings() {
    boolean result = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE returns false and hides
   * the ringtone menu.
   */
  private boolean isPhoneAvailable() {
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Asks the manager to load the saved JSON playlist, passing the maximum accepted age; the answer
   * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    final Intent intent = new Intent(
        "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.LOAD", null,
        Audio314561.this, Audio314561_PlaylistManager.class);
    intent.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
        "Audio314561_playlist.json");
    intent.putExtra(
        "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /*
   * Inherited methods
   */

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists at that position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without telephony, matching the check in
      // setAsSound.
      if (ringtoneMenuEnabled && isPhoneAvailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio314561_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A swatch of -1 leaves the controls' background as it is; the text color goes to
   * applyThemeColors, where -1 means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      final LinearLayout controlLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(swatchTextRgb);
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 the fetch progress; both get their data in
   * onPrepareDialog, which runs on each show.
   */
  @Override
  protected Dialog onCreateDialog(final int dialogId) {
    switch (dialogId) {
      case 2: { // Track info
        // Trigger onPrepareDialog to display the currently selected track's data
        trackInfoView =
            (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);

        // Both OK and cancel clear showingTrackInfo, so the dialog is not re-shown after
        // recreation.
        return
            new AlertDialog.Builder(
                Audio314561.this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Reset non-persistent flag
                        showingTrackInfo = false;
                      }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        // Reset non-persistent flag
                        showingTrackInfo = false;
                      }
                    }
                )
                .create();
      }

      case 3: { // Getting track info
        // Create dialog (actual data is updated when onPrepareDialog is called)
        final ProgressDialog progressDialog =
            new ProgressDialog(Audio314561.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so no info
        // dialog follows.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentHelper.isReachable(this, "material");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport and mode buttons.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist and the current index (0 without a playlist) on
        // every press, even when it was playing another list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playlistOffset = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, Audio314561.this,
              audioService.getClass());
          intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is on this playlist, previous and next go to the service; otherwise
        // only the local selection moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, reading the stored mode rather than the
        // playlist.
        final Playlist.PlayOrder shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own toast.
        final Playlist.RepeatMode currentMode = loadRepeatMode();
        switch (currentMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu, with the item id as list position.
   * An id of -1 goes to the superclass. Handled groups return true even when their option is
   * disabled.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int menuItemId = item.getItemId();
    if (menuItemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1: { // Ringtone
        if (ringtoneMenuEnabled) {
          // The settings write check comes first; storage permission is checked only after
          // settings access exists.
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(1, menuItemId);
          } else {
            requestWriteSettingsPermission(1, menuItemId);
          }
        }
      }
      break;
      case 2: { // Notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(2, menuItemId);
          } else {
            requestWriteSettingsPermission(2, menuItemId);
          }
        }
      }
      break;
      case 3: { // Alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(3, menuItemId);
          } else {
            requestWriteSettingsPermission(3, menuItemId);
          }
        }
      }
      break;
      case 4: { // Share
        if (shareMenuEnabled) {
          Intent intent = null;

          // The share text comes from the selected item; when it is empty, the app name goes into
          // the listening_to string instead.
          final Playlist list = playlist;
          if (list != null) {
            final AudioItem audioItem = list.getItem(menuItemId);
            if (audioItem != null) {
              String simpleStatus = getListeningText(audioItem);
              if (simpleStatus.length() == 0) {
                simpleStatus =
                    getString(R.string.listening_to, ThemeHelper.getAppName(Audio314561.this, themeColor));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, simpleStatus);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          // Execute intent if one was generated
          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;
      case 6: { // Track info
        final Playlist list = playlist;
        if (list != null) {
          final AudioItem audioItem = list.getItem(menuItemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // dialog 3's onPrepareDialog reads pendingTrackItem and starts the fetch.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
      }
      break;
      case 11: { // Download and play
        // Make sure selected item has an accessible uri first
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(menuItemId);
          // Non-downloadable items and live streams are skipped silently.
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              // The second false and final true match the AUTOPLAY extra sent when the service
              // isn't bound.
              cacheService.download(audioItem.uri, false, true);
            } else {
              // Service isn't guaranteed to be running - send intent to start it
              final Intent intent =
                  new Intent("com.tordenor.djsnakemagentariddimsong.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
      }
      break;
      case 12: { // Queue download
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(menuItemId);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            } else {
              // Service isn't guaranteed to be running - send intent to start it
              final Intent intent =
                  new Intent("com.tordenor.djsnakemagentariddimsong.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
      }
      break;
      case 13: { // Cancel download
        if ((playlist != null) && (cacheService != null)) {
          final AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
      }
      break;
      case 14:
      case 15: { // Play
        playTrackAt(menuItemId);
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;
      case 16: { // Pause
        if ((audioService != null) && (playlist != null)) {
          // Only pause if current track is selected
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
            audioService.playlistOffset = 0;
            audioService.setAutoAdvance(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
      }
      break;
      case 17: { // Stop
        if ((audioService != null) && (playlist != null)) {
          // Only stop if current track is selected
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
            audioService.playlistOffset = 0;
            audioService.setAutoAdvance(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
      }
      break;
      case 18: { // Reset progress
        boolean needUpdate = false;
        if ((audioService != null) && (playlist != null)) {
          // Rewind the player if the current track is selected
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
            audioService.playlistOffset = 0;
            audioService.setAutoAdvance(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(menuItemId), 0);
            }
            needUpdate = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(menuItemId), 0);
              needUpdate = true;
            }
          }
          if (needUpdate) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      case 19: { // Delete file
        // Deletes through the bound service, or asks the service to start and delete when it isn't
        // bound.
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              final Intent intent =
                  new Intent("com.tordenor.djsnakemagentariddimsong.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone types sent by checkStoragePermissionThenSet;
   * pendingRequestValue holds the track position. The pending request is cleared after any result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;

    }
    pendingRequestType = -1;
    pendingRequestValue = -1;
  }

  /**
   * On return from the settings screen, a granted permission resumes the pending request through
   * the storage check; a refusal drops it.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Special handling for ACTION_MANAGE_WRITE_SETTINGS request
    if (requestCode == ACTIVITY_RESULT_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Try to restart any pending requests if user granted permission
        if ((pendingRequestType != -1) && (pendingRequestValue != -1)) {
          checkStoragePermissionThenSet(pendingRequestType, pendingRequestValue);
        }
      } else {
        // User didn't grant permission so reset requests
        pendingRequestType = -1;
        pendingRequestValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Sets up the views, restores saved state, then either builds the playlist from resources or
   * starts a manager load, and applies theme colors last so newly inflated controls are tinted.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio314561_activity_title);

    // Inflate the content if a view stub is available
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is inflated here, so the button lookups below can find their views.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // Hide stub if inflating failed
        stub.setVisibility(View.GONE);
      }
    }

    // Register click handlers
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // recyclerView is assumed present in the layout; later list code relies on it being non-null.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ThemeHelper.getThemeColor(this);
    }

    // Handle saved state
    boolean isGettingTrackInfo = false;
    // Restores the track-info state and status text; the menu flags keep their previous values
    // across recreation.
    if (savedInstanceState != null) {
      // Restore custom app state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        isGettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Status
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      // Options
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Starting playback from the first track is off for a new screen.
    playFromStart = false;
    // Only when the manager is not loading or expanding is the playlist loaded from file or built
    // from resources here.
    if (!Audio314561_PlaylistManager.isLoading(Audio314561.this)) {
      // The manager is idle, so this screen decides how the playlist is obtained.
      playlistExpandable = Playlist.isExpandable(Audio314561.this,
          R.array.Audio314561_track_types, R.array.Audio314561_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // While the info dialog is involved the saved playlist is taken at any age (0); otherwise
        // the limit is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
        if (showingTrackInfo || isGettingTrackInfo) {
          // Load the saved playlist regardless of its age
          startPlaylistLoad(0);
        } else {
          // Load the saved playlist unless it is older than one day
          startPlaylistLoad(1 * 24 * 60 * 60 * 1000);
        }
      } else {
        // Build the playlist from resources
        final Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        // The same id expandPlaylist uses.
        playlistBuilder.id = "Audio314561/playlist_794971_702461_314561";
        final Playlist.PlaylistBuilder trackBuilder = playlistBuilder
            .addTracks(Audio314561.this, R.array.Audio314561_track_files,
                R.array.Audio314561_track_titles, R.array.Audio314561_track_descriptions,
                R.array.Audio314561_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.playOrder = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.managerClassName = getClass().getName();
        // Built synchronously here, so the list shows at once without a manager round trip.
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // Only a new screen recomputes these; a recreated one keeps the restored values.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(Audio314561.this,
            R.array.Audio314561_track_types, R.array.Audio314561_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Always show spinner if playlistManager is expanding or loading
      if (Audio314561_PlaylistManager.isLoading(Audio314561.this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Monetization
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // getRotation gives a Surface rotation constant.
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Inflates the options menu, keeps the refresh item only for expandable playlists, and starts a
   * spinner requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuItem menuItem;

    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Show the share option as an action if enabled
    if (shareOptionEnabled) {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Hide the menu entirely if not showing - specifying never doesn't cut it
      menu.removeItem(R.id.share);
    }

    // Only show the refresh option if the playlist can be refreshed
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // Start animation if required
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      // Hide the menu entirely if not showing - specifying never doesn't cut it
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater to the superclass overload with the false flag.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops the pending item and service reference; unbinding is
   * done in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Returns true for handled items; otherwise the superclass decides.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handledSelection = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handledSelection = true;
      }
      break;

      // Saves scroll position and player state, then rebuilds the playlist through the manager.
      case R.id.refresh: {
        // Save scroll position and player state
        savePlaylistState();
        // Start Playlist Manager expansion task
        expandPlaylist();
        // Record event
        getEventName();
        getActivityTitleForAnalytics();

        handledSelection = true;
      }
      break;

      // Repeat entries need a playlist; without one the selection goes to the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handledSelection = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handledSelection = true;
        }
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handledSelection = true;
        }
      }
      break;

      // Shuffle entries apply without a playlist but aren't marked handled, so the superclass also
      // sees them.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
      }
      break;

      // Prefers the service's now-playing text and current shareable uri while a track is loaded;
      // otherwise uses the selected track of this playlist; the app name is the last fallback.
      case R.id.share: {
        // Base string holding the track title
        String simpleStatus = "";

        if ((audioService != null) && (audioService.isTrackLoaded())) {
          final String statusTitle = audioService.getNowPlayingText();
          if ((statusTitle != null) && (statusTitle.length() > 0) &&
              !statusTitle.equals(getString(R.string.no_track))) {
            simpleStatus = getString(R.string.listening_to, statusTitle);
          }

          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.hasShareableUri()) {
              if (simpleStatus.length() > 0) {
                simpleStatus += " ";
              }
              simpleStatus += currentItem.uri;
            }
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Playlist but not active playback
          simpleStatus = getListeningText(playlist.getCurrentItem());
        }
        String fullStatus = simpleStatus;
        if (fullStatus.length() == 0) {
          fullStatus =
              getString(R.string.listening_to, ThemeHelper.getAppName(Audio314561.this, themeColor));
        }

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, fullStatus);
        startActivity(intent);

        handledSelection = true;
      }
      break;

      // Marked handled even without a service.
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handledSelection = true;
      }
      break;

      default:
        break;
    }

    return handledSelection || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Saving on pause keeps the scroll index current when the screen is left or recreated.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes before each display;
   * unknown repeat modes check OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem modeMenuItem;
    SubMenu subMenu;
    MenuItem menuItem;

    if ((modeMenuItem = menu.findItem(R.id.shuffle_mode)) != null) {
      // Get nested menu
      if ((subMenu = modeMenuItem.getSubMenu()) != null) {
        // Set the selected menu item
        final int id = (loadShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        if ((menuItem = subMenu.findItem(id)) != null) {
          menuItem.setChecked(true);
        }
      }
    }

    if ((modeMenuItem = menu.findItem(R.id.repeat_mode)) != null) {
      // Get nested menu
      if ((subMenu = modeMenuItem.getSubMenu()) != null) {
        // Set the selected menu item
        int id = -1;
        Playlist.RepeatMode activeMode = loadRepeatMode();
        switch (activeMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        if ((menuItem = subMenu.findItem(id)) != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Fills the dialogs each time they show: dialog 2 from the stored track-info fields and dialog 3
   * by starting the fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 2: { // Track info
        // Without the flag the dialog keeps whatever it showed before.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView;
            View headingView;
            View lineView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                textView.setText(trackInfoTitle);
              } else {
                textView.setText(getString(R.string.track_has_no_title));
              }
            }

            // Each optional section hides its heading, line and text together when its value is
            // empty.
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore the scroll position once the view is laid out
                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posting delays the scroll until the view has been laid out.
                  scrollView.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                        }
                      }
                  );
                }
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
      }
      break;

      case 3: { // Getting track info
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // Live streams are queried remotely; other items have their tags read from an asset or a
          // uri.
          if (item.type.isLiveStream()) {
            // A live stream is queried remotely only when its uri differs from lastFailedUri.
            // Otherwise the dialog shows with no stream data.
            if (differsFromLastFailedUri(item.uri)) {
              // Start a new download task
              pendingTrackItem = item;
              final TrackInfoCallback callback =
                  new TrackInfoCallback() {
                    @Override
                    public void onTaskFinished(DownloadResult result) {
                      showTrackInfo(item, result);
                    }

                    @Override
                    public void onError(String message, int code) {
                      // Failure reporting goes to Audio314561_MetadataCallback and a fallback
                      // runnable posted to the UI thread; the task state is cleared first.
                      new Audio314561_MetadataCallback(Audio314561.this, item).onError(message, code);
                      trackInfoTask = null;
                      pendingTrackItem = null;
                      uiHandler.post(new Audio314561_TrackInfoFallback(Audio314561.this, item));
                    }
                  };
              final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
              trackInfoTask = task;
              // The task's callback ends in showTrackInfo, which removes this progress dialog.
              task.execute(new String[]{ item.uri });
            } else {
              // An empty result gives the dialog a title and description without stream data.
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            // Start a new tag reading task
            pendingTrackItem = item;
            final TagInfoCallback callback =
                new TagInfoCallback() {
                  @Override
                  public void onTaskFinished(final String title, final String album,
                                             final String artist, final String year) {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (uiHandler != null) {
                      // Tag callbacks may arrive off the UI thread, so dialog changes are posted
                      // to uiHandler.
                      uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(3);
                          // An empty tag title falls back to the item's own title.
                          trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                          trackInfoAlbum = album;
                          trackInfoArtist = artist;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(2);
                        }
                      });
                    }
                  }
                };
            if (item.isAsset()) {
              final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              trackInfoTask = task;
              try {
                final String uri = item.uri;
                final String audioFolder = (playlist != null) ? playlist.audioFolder
                    : new Playlist.PlaylistBuilder(this).audioFolder;
                // The asset path is the playlist's audio folder joined with the uri; for folder
                // "audio" and uri "a.mp3" it is "audio/a.mp3", and an empty folder gives the uri
                // alone.
                final String filename = ((audioFolder != null) && !"".equals(audioFolder))
                    ? audioFolder + "/" + uri : uri;
                // openFd throws IOException when the asset cannot be opened this way, handled
                // below.
                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
              } catch (IOException e) {
                e.printStackTrace();
                // The failure clears the task state and closes the progress dialog with an error
                // toast.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio314561.this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              // Start a new URI task
              final UriTrackInfoTask task = new UriTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        } else {
          // No item to get info for
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Audio314561.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
      break;

      default:
        return;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For expandable playlists, a manager status of EXPANDED triggers a new expansion and SAVED
   * reloads the file if it is at most one day old; other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      // Reload cached copy of updated playlist file (or start playlist manager task)
      final PlaylistStatus status = Audio314561_PlaylistManager.getStatus(Audio314561.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(1 * 24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Saves the track-info state and menu flags. The dialog's scroll offset is captured only while
   * it shows; otherwise the last stored value is not saved under that key.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // Save scroll position
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Status
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    // Options
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the three receivers, each guarded so a repeated start
   * doesn't bind or register twice. updateSeekBar runs last to refresh the controls from a service
   * that may already be bound.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the player service
    if ((!serviceBound) && (!serviceBindRequested)) {
      // Set before binding so playTrackAt won't issue a second bind before the connection arrives.
      serviceBindRequested = true;
      final Intent intent = new Intent("com.tordenor.djsnakemagentariddimsong.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding with BIND_AUTO_CREATE creates the cache service if it is not running.
    if (!cacheServiceBound) {
      bindService(new Intent("com.tordenor.djsnakemagentariddimsong.AudioCache.action.START", null,
          this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      // Subscribed to actions
      intentFilter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.STATE_CHANGED");
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.ERROR");
      // Applied categories
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      // Subscribed to actions
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.ERROR");
      // Applied categories
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // With no service yet this only disables the seek bar; the connection callback syncs fully
    // later.
    updateSeekBar();
  }

  /**
   * Undoes onStart in reverse: saves the playlist unless the manager is already saving, cancels
   * the cache sync, unbinds both services and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Only expandable playlists are saved; a resource-built list is rebuilt on each create.
    if (playlistExpandable && !Audio314561_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      // The flags are cleared with the unbind so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Force lookups to resync if minimized
    titleView = null;
    // Clearing the cached views makes the next updateSeekBar and title update look them up again.
    seekBar = null;

    // Disable any animations still running
    stopRefreshAnimation();
  }
}
