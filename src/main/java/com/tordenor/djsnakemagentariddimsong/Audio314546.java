/*
 * Screen that lists one playlist, plays tapped tracks through a bound AudioService and shows track
 * info dialogs. onCreate either builds the playlist at once from resource arrays or, for
 * expandable tracks, asks Audio314546_PlaylistManager to load a saved file. The manager answers by
 * broadcast, and PLAYLIST_NOT_LOADED leads to an expansion that is then saved.
 * isPlayingThisPlaylist gates the controls and the player broadcasts, and onStart binds and
 * registers what onStop saves, unbinds and unregisters. Track info runs through progress dialog 3,
 * whose onPrepareDialog starts a stream, asset or URI lookup; its callbacks fill the trackInfo
 * fields and open dialog 2.
 */
package com.tordenor.djsnakemagentariddimsong;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio314546 displays its playlist, built from the Resources XML arrays or loaded, expanded and
 * saved through Audio314546_PlaylistManager. Tapping on a track plays it.
 */
public class Audio314546 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static final String PLAYLIST_ID = "Audio314546/playlist_794971_702461_314546";
  private static final String PLAYLIST_FILE = "Audio314546_playlist.json";
  private static final String MANAGER =
      "com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager";
  private static final String MANAGER_EXTRA =
      "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.";
  private static final String PLAYER = "com.tordenor.djsnakemagentariddimsong.";
  /**
   * 86,400,000 ms, passed as the saved file's maximum age when the playlist is loaded.
   */
  private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

  /**
   * Static and shared by every instance of this screen.
   */
  private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

  /**
   * Mirrors AudioService broadcasts into the controls while this screen's playlist plays.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Broadcasts about another playlist are ignored, so this screen's bar and title do not
      // follow tracks of another list.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      final String action = intent.getAction();
      if ((PLAYER + "broadcast.STATE_CHANGED").equals(action)) {
        updateSeekBar();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          // A state change rebinds every row rather than one.
          adapter.notifyDataSetChanged();
        }
      } else if ((PLAYER + "broadcast.POSITION_CHANGED").equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra(PLAYER + "extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ((PLAYER + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
        final String text = intent.getStringExtra(PLAYER + "extra.NOW_PLAYING_TEXT");
        // Null or empty now-playing text shows the no_track string instead.
        setTrackTitle(((text == null) || (text.length() == 0)) ? getString(R.string.no_track) : text);
      } else if ((PLAYER + "broadcast.ERROR").equals(action)) {
        final String errorMessage = intent.getStringExtra(PLAYER + "extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles the playlist manager's replies: loaded, not loaded, expanded and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ((MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action) ||
          (MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // playing is computed before playlist is replaced, because the comparison needs the old
        // instance; it is also true when the service has no playlist, so the loaded list is then
        // handed over with offset 0.
        final boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist storedPlaylist = Audio314546_PlaylistManager.getCurrentPlaylist();
        if (storedPlaylist != null) {
          playlist = storedPlaylist;
          // The stored repeat and shuffle preferences overwrite the modes of the loaded playlist.
          playlist.repeatMode = loadRepeatMode();
          playlist.playOrder = loadShuffleMode();
          refreshList();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
          }
          updateSeekBar();
        }
        // The spinner stops even when the manager holds no playlist.
        stopRefreshAnimation();
      } else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // No saved copy could be used, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ((MANAGER + ".broadcast.ERROR").equals(action)) {
        final String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
        // Only expansion errors or cancellations stop the spinner; other error statuses leave it
        // running.
        if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) ||
            PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
          stopRefreshAnimation();
        }
      }
    }
  }

  // Services
  private AudioService audioService;
  /**
   * True only between onServiceConnected and an unbind or disconnect.
   */
  private boolean serviceBound;
  /**
   * Keeps onStart from binding again while a requested connection has not arrived yet.
   */
  private boolean serviceBindRequested;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // playlist is still null while the manager loads; a later PLAYLIST_LOADED then hands the
      // list over instead.
      if (playlist != null) {
        final Playlist storedPlaylist = audioService.getPlaylist();
        // The service takes this playlist only if it has none or an empty one; for the same
        // playlist its instance is adopted so the list shows its current index and state.
        if ((storedPlaylist == null) || (storedPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playlistOffset = 0;
          audioService.setAutoAdvance(false);
        } else if (playlist.isSamePlaylist(storedPlaylist)) {
          playlist = storedPlaylist;
          audioService.playlistOffset = 0;
          audioService.setAutoAdvance(false);
          refreshList();
        }
      }
      updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };

  // State data
  private Playlist playlist;
  /**
   * Whether the tracks go through the manager; in that case the list is loaded, expanded and saved
   * rather than built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean needRefreshAction;
  /**
   * Set when the spinner is asked for before the menu exists, and read by onCreateOptionsMenu.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  /**
   * The running lookup, cancelled when dialog 3 is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * The item dialog 3 is fetching info for; it is saved in state so onPrepareDialog restarts the
   * lookup after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * differsFromLastFailedUri compares a stream's URI with this value, and MetadataCallback.onError
   * stores the error message here.
   */
  volatile String lastFailedUri;

  // UI state
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private final Handler uiHandler = new Handler();
  /**
   * Polls the service once a second while it plays.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if ((audioService != null) && (seekBar != null)) {
        final int position = audioService.getCurrentPosition();
        // The bar clamps a negative position to 0, while the time text formats the raw value.
        seekBar.setProgress(Math.max(position, 0));
        setCurrentTimeText(TimeFormatter.format(position));
        if (audioService.isPlaying()) {
          // It reposts itself only while playing, so after a pause at most one more tick runs.
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void playTrackAt(final int position) {
    if (playlist != null) {
      // The index is set even without a service, so the list and a later Play start from this
      // track.
      playlist.setCurrentIndex(position);
    }
    // isValidIndex ignores positions outside the list; the playlist is handed to the service
    // before startService, so TRACK_INDEX refers to this list.
    if ((playlist != null) && playlist.isValidIndex(position) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playlistOffset = 0;
      audioService.setAutoAdvance(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra(PLAYER + "extra.TRACK_INDEX", position);
      startService(intent);
      updateSeekBar();
    }
  }

  /**
   * The bar is enabled only while the service plays this playlist; it then follows the track's
   * position and duration, and play or pause shows.
   */
  void updateSeekBar() {
    // Looked up on every call, because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    final boolean playingThis = isPlayingThisPlaylist();
    if (seekBar != null) {
      seekBar.setEnabled(playingThis);
      // Duration and position are read only once a track is loaded.
      if (playingThis && audioService.isTrackLoaded()) {
        seekBar.setMax(audioService.getDuration());
        setTrackTitle(audioService.getNowPlayingText());
        seekBar.setProgress(Math.max(audioService.getCurrentPosition(), 0));
        setCurrentTimeText(TimeFormatter.format(audioService.getCurrentPosition()));
        setTotalTimeText(TimeFormatter.format(audioService.getDuration()));
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else if (!playingThis || audioService.isStopped()) {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar bar, final int progress,
                                      final boolean fromUser) {
          // fromUser separates drags from the updater's own setProgress calls, which also reach
          // this listener.
          if (fromUser && isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
        }
      });
    }
    // Play shows whenever this playlist is not playing, even if the service is playing another
    // list.
    final boolean showPause = playingThis && audioService.isPlaying();
    final View playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    final View pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private void setTrackTitle(final String text) {
    // Found lazily; onStop clears titleView so it is found again after a restart.
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void startRefreshAnimation() {
    // Without the menu yet, onCreateOptionsMenu starts it.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Binds the current playlist to the list, creating the adapter on first use.
   */
  void refreshList() {
    // recyclerView is null until onCreate sets it; the adapter is created once and later only
    // given the new playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio314546));
      } else {
        ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
      }
    }
  }

  private Playlist.RepeatMode loadRepeatMode() {
    // Missing preferences fall back to OFF; a stored name that matches no constant makes valueOf
    // throw.
    return Playlist.RepeatMode.valueOf(getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  private Playlist.PlayOrder loadShuffleMode() {
    return Playlist.PlayOrder.valueOf(getSharedPreferences(
        "com.tordenor.djsnakemagentariddimsong.AudioActivity", MODE_PRIVATE)
        .getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
  }

  /**
   * Asks the playlist manager to rebuild this playlist from the track arrays and save it. The
   * reply arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(),
        Audio314546_PlaylistManager.class);
    // A playlist carrying only the id, the modes and the manager class name is stored as the
    // manager's current playlist before the EXPAND intent is sent.
    final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = PLAYLIST_ID;
    playlistBuilder.playOrder = loadShuffleMode();
    playlistBuilder.repeatMode = loadRepeatMode();
    playlistBuilder.managerClassName = getClass().getName();
    Audio314546_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio314546_track_files);
    intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio314546_track_titles);
    intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314546_track_descriptions);
    intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314546_track_types);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The age limit goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 while track info is
   * showing or being fetched, and one day otherwise.
   */
  private void startPlaylistLoad(final long maxAgeMillis) {
    final Intent intent = new Intent(MANAGER + ".action.LOAD", null, this,
        Audio314546_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    final Intent intent = new Intent(MANAGER + ".action.SAVE", null, this,
        Audio314546_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    // The playlist is handed over through the manager's static slot before SAVE starts.
    Audio314546_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private boolean differsFromLastFailedUri(final String uri) {
    // A null URI gives false, so a stream without a URI skips the remote lookup and shows its
    // title and description alone.
    return (uri != null) && !uri.equals(lastFailedUri);
  }

  /**
   * Shows a live stream's status under its title; an empty result shows the title and
   * description alone.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult dlResult) {
    // Cleared at once, so a later cancel or a recreation does not touch this finished lookup.
    trackInfoTask = null;
    pendingTrackItem = null;
    // Posting runs the dialog work on the handler's thread.
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        final String newline = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Comparing with empty() checks the reference, not the content.
        if ((dlResult != null) && (dlResult != DownloadResult.empty())) {
          if (dlResult.getSongTitle().length() > 0) {
            // For example, the title "Radio" with the song "X" becomes "Radio", a blank line, then
            // "X".
            trackInfoTitle = item.title + newline + newline + dlResult.getSongTitle();
          }
          trackInfoShoutcast =
              ((dlResult.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline)) + newline +
                  getString(R.string.metadata_current_listeners, dlResult.currentListeners,
                      dlResult.uniqueListeners) + newline +
                  getString(R.string.metadata_peak_listeners, dlResult.peakListeners) + newline +
                  getString(R.string.metadata_max_listeners, dlResult.maxListeners) + newline +
                  getString(R.string.metadata_bitrate, dlResult.bitrate);
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }

  /**
   * Shows a track info field with its heading and line, or hides all three when it is empty.
   */
  private void showTrackInfoField(final int textId, final int headingId, final int lineId,
                                  final String text) {
    // Null or "" hides the text, its heading and its line together.
    final int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    final TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  public void onItemClick(final int position) {
    // A negative position, such as RecyclerView.NO_POSITION, is ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    final AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Group 6 is track info; the item id holds the list position.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    if ((item.getGroupId() == 6) && (playlist != null)) {
      // The item id was set to the list position in onCreateItemContextMenu.
      pendingTrackItem = playlist.getItem(item.getItemId());
      // Showing dialog 3 runs onPrepareDialog, which starts the lookup.
      showDialog(3);
      return true;
    }
    return super.onContextItemSelected(item);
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
  protected boolean isParentReachable() {
    return sParentHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio314546_activity_title);
  }

  @Override
  public void onClick(final View view) {
    final int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play goes through playTrackAt so the playlist is handed to the service; with no
        // playlist, 0 is passed and nothing plays.
        playTrackAt((playlist != null) ? playlist.getCurrentIndex() : 0);
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
      }
    } else if ((id == R.id.prev) || (id == R.id.next)) {
      // When the service plays this list, Previous and Next go to the service; otherwise only the
      // local index moves and the list is redrawn, without playback.
      if (isPlayingThisPlaylist()) {
        startService(new Intent((id == R.id.prev) ? audioService.getPreviousAction() :
            audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        if (id == R.id.prev) {
          playlist.previous();
        } else {
          playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        refreshList();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int dialogId) {
    switch (dialogId) {
      case 2: { // Track info, filled in by onPrepareDialog
        // Kept in a field so onPrepareDialog can refill it each time dialog 2 is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Clearing the flag on OK and on cancel stops onPrepareDialog from refilling the
            // dialog and onCreate from asking for a zero-age load.
            showingTrackInfo = false;
          }
        };
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, closeListener)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      }
      case 3: { // Getting track info
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running lookup, so no info dialog follows.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
            }
            pendingTrackItem = null;
            // removeDialog discards the managed dialog, so it is not restored after recreation.
            removeDialog(3);
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Dialog 2 restored after recreation is refilled from the fields saved in state.
    if ((dialogId == 2) && showingTrackInfo && (trackInfoView != null)) {
      final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
          trackInfoTitle : getString(R.string.track_has_no_title));
      showTrackInfoField(R.id.artist_text, R.id.artist_heading, R.id.artist_line,
          trackInfoArtist);
      showTrackInfoField(R.id.album_text, R.id.album_heading, R.id.album_line, trackInfoAlbum);
      showTrackInfoField(R.id.year_text, R.id.year_heading, R.id.year_line, trackInfoYear);
      showTrackInfoField(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line,
          trackInfoShoutcast);
      showTrackInfoField(R.id.description_text, R.id.description_heading, R.id.description_line,
          trackInfoDescription);
    } else if (dialogId == 3) {
      // This also runs when dialog 3 is restored, so a pendingTrackItem restored from state
      // restarts its lookup; a null item shows the failure toast.
      final AudioItem item = pendingTrackItem;
      if (item == null) {
        uiHandler.post(new TrackInfoFailure(this));
      } else if (item.type.isLiveStream()) {
        // A stream whose URI equals lastFailedUri skips the network and shows its title and
        // description alone.
        if (differsFromLastFailedUri(item.uri)) {
          final MetadataCallback streamCallback = new MetadataCallback(this, item);
          final RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoCallback() {
            @Override
            public void onTaskFinished(final DownloadResult result) {
              streamCallback.onTaskFinished(result);
            }

            @Override
            public void onError(final String message, final int code) {
              streamCallback.onError(message, code);
              trackInfoTask = null;
              pendingTrackItem = null;
              // After a stream error the fallback still shows dialog 2 with the title and
              // description.
              uiHandler.post(new TrackInfoFallback(Audio314546.this, item));
            }
          });
          trackInfoTask = task;
          task.execute(item.uri);
        } else {
          showTrackInfo(item, DownloadResult.empty());
        }
      } else if (item.isAsset()) {
        final AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedCallback(this, item));
        trackInfoTask = task;
        try {
          // After a turn the playlist may still be loading; its folder is the builder's.
          final String folder = (playlist != null) ? playlist.audioFolder
              : new Playlist.PlaylistBuilder(this).audioFolder;
          // For example, the folder "music" and the URI "a.mp3" open "music/a.mp3"; an empty or
          // null folder opens "a.mp3".
          task.execute(getAssets().openFd(((folder != null) && (folder.length() > 0)) ?
              folder + "/" + item.uri : item.uri));
        } catch (IOException e) {
          // If the asset cannot be opened, the lookup state is cleared and the failure toast
          // shows.
          e.printStackTrace();
          trackInfoTask = null;
          pendingTrackItem = null;
          uiHandler.post(new TrackInfoFailure(this));
        }
      } else {
        // Other items read their tags from the URI.
        final UriTrackInfoTask task = new UriTrackInfoTask(new TrackInfoLoadedCallback(this, item));
        trackInfoTask = task;
        task.execute(item.uri);
      }
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio314546_activity_title);

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // After inflating, the stub is gone from the hierarchy, so the null check guards a second
    // lookup; NO_ID keeps the inflated layout's own id.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      stub.inflate();
    }
    for (final int id : new int[]{ R.id.play, R.id.pause, R.id.prev, R.id.next }) {
      final ImageButton button = (ImageButton) findViewById(id);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    // This screen has no shuffle or repeat mode.
    findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
    findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restored below from the pending item and used to pick the load's age limit.
    boolean isGettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      isGettingTrackInfo = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // While the manager is idle, an expandable playlist is loaded from its saved file, and any
    // other is built at once from the resource arrays.
    if (!Audio314546_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio314546_track_types,
          R.array.Audio314546_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // For example, recreating with the info dialog open passes 0 instead of ONE_DAY_MILLIS.
        startPlaylistLoad((showingTrackInfo || isGettingTrackInfo) ? 0 : ONE_DAY_MILLIS);
      } else {
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.addTracks(this, R.array.Audio314546_track_files,
            R.array.Audio314546_track_titles, R.array.Audio314546_track_descriptions,
            R.array.Audio314546_track_types);
        playlistBuilder.playOrder = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.managerClassName = getClass().getName();
        playlist = playlistBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is worked out here; on
      // recreation the saved flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio314546_track_types,
            R.array.Audio314546_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows the spinner; a running load does not.
      if (Audio314546_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
    // This screen offers only the refresh action.
    for (final int id : new int[]{ R.id.share, R.id.goto_current_track, R.id.stop,
        R.id.shuffle_mode, R.id.repeat_mode }) {
      menu.removeItem(id);
    }
    // The refresh item is kept only for expandable lists, and a deferred spinner is started here.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Passes the menu to the base variant with search off.
    return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      expandPlaylist();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when non-null; otherwise the restore reads null and no lookup restarts.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Calling onStart again while bound or while a bind is pending does not bind a second time.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      bindService(new Intent(PLAYER + "audio.action.START", null, this, AudioService.class),
          playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      for (final String name : new String[]{ "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
          "POSITION_CHANGED", "ERROR" }) {
        filter.addAction(PLAYER + "broadcast." + name);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      for (final String name : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
          "PLAYLIST_EXPANDED", "ERROR" }) {
        filter.addAction(MANAGER + ".broadcast." + name);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistManagerReceiver, filter);
    }
    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists reload on restart.
    if (playlistExpandable) {
      AdManager.refresh();
      // A finished expansion is run again; a saved file is reloaded unless a day old.
      final PlaylistStatus status = Audio314546_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(ONE_DAY_MILLIS);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Skipped while the manager is saving or expanding; an expansion saves on its own because
    // SAVE_AFTER_EXPANDING is set.
    if (playlistExpandable && (playlist != null) &&
        !Audio314546_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Views are cleared so they are found again after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    // The service reference is dropped here only, not in onStop.
    audioService = null;
  }

  /**
   * Passes a stream lookup's result to showTrackInfo for the item it was built with.
   */
  static final class MetadataCallback implements TrackInfoCallback
  {
      final Audio314546 audio;
      final AudioItem item;

      MetadataCallback (Audio314546 audio, AudioItem item)
      {
          this.audio = audio;
          this.item = item;
      }

      /**
       * Forwards metadata for the item this callback was created for.
       */
      @Override
      public final void onTaskFinished (DownloadResult metadata)
      {
          audio.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError (String message, int code)
      {
          // Only codes -3 and -1 store the message in lastFailedUri. Other codes are ignored.
          switch (code)
          {
              case -3:
              case -1:
              {
                  audio.lastFailedUri = message;
                  break;
              }
              default:
                  break;
          }
      }
  }

  /**
   * Callback for asset and URI tag lookups that fills the info fields from the tags and the item,
   * then shows dialog 2.
   */
  static final class TrackInfoLoadedCallback implements TagInfoCallback
  {
      final Audio314546 audio;
      final AudioItem item;

      TrackInfoLoadedCallback (Audio314546 audio, AudioItem item)
      {
          this.audio = audio;
          this.item = item;
      }

      /**
       * Fields are set before refreshList() so the dialog shows this item's values.
       */
      @Override
      public final void onTaskFinished (String title, String album, String artist, String year)
      {
          // The progress dialog is removed first, so it does not stay under the info dialog.
          audio.removeDialog(3);
          audio.stopRefreshAnimation();
          // The title comes from the playlist item, not from the tags.
          audio.trackInfoTitle = item.title;
          // A null value blanks its field so no values from a previous track remain.
          audio.trackInfoArtist = (artist != null) ? artist : "";
          audio.trackInfoAlbum = (album != null) ? album : "";
          audio.trackInfoYear = (year != null) ? year : "";
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          audio.refreshList();
          // The flag is set before showDialog(2) so the orientation and dialog code see it.
          audio.showingTrackInfo = true;
          audio.updateSeekBar();
          audio.showDialog(2);
      }
  }

  /**
   * Posted after a stream lookup fails.
   */
  static final class TrackInfoFallback implements Runnable
  {
      final Audio314546 audio;
      final AudioItem item;

      TrackInfoFallback (Audio314546 audio, AudioItem item)
      {
          this.audio = audio;
          this.item = item;
      }

      /**
       * Fallback that shows only the item's title and description. Every other field is blanked
       * before the dialog is refreshed and shown.
       */
      @Override
      public final void run()
      {
          audio.removeDialog(3);
          audio.stopRefreshAnimation();
          audio.updateSeekBar();
          audio.trackInfoTitle = item.title;
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          audio.refreshList();
          audio.showingTrackInfo = true;
          audio.showDialog(2);
      }
  }

  /**
   * Posted when there is no pending item or the asset cannot be opened.
   */
  static final class TrackInfoFailure implements Runnable
  {
      final Audio314546 audio;

      TrackInfoFailure (Audio314546 audio)
      {
          this.audio = audio;
      }

      /**
       * Dismisses dialog 3 and tells the user the track info could not be fetched.
       */
      @Override
      public final void run()
      {
          audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }
}
