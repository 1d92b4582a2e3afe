/*
 * Shows a list of audio tracks in a RecyclerView with a bar of playback controls, and plays them
 * through a bound AudioService while a bound AudioCacheService tracks downloads. On creation it
 * either builds a fixed playlist from resource arrays or asks the Audio314571_PlaylistManager
 * service to load or expand a saved one; PlaylistManagerReceiver takes that result, merges it into
 * the audio service and rebuilds the adapter. The playlist field is shared by the activity, the
 * audio service, the background CacheStatusTask and the list adapter. Broadcasts from the audio
 * service drive the seek bar, the play/pause buttons and the title line. Service bindings and
 * receivers are created in onStart and released in onStop, so every callback must allow for an
 * absent service or view.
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
 * Acts as the click target for the control buttons and as the row-click and context-menu listener
 * for AudioListAdapter. setupAdapter passes this activity to the adapter for those roles.
 */
public class Audio314571 extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    /**
     * One static helper is shared by every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate reads the default display's rotation, and keeps -1 when no display
     * is returned.
     */
    private int lastRotation = -1;

    /**
     * Set only in playerConnection.onServiceConnected from the binder and cleared in onDestroy. It
     * is null until the first bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;

    /**
     * -1 means no permission request is pending. pendingRequestCode is 1, 2 or 3, and
     * pendingTrackIndex holds the playlist index of the chosen track.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending values go back to -1 once the request is carried out, declined, cancelled or
     * answered by onRequestPermissionsResult, so a stale index is never reused.
     */
    private int pendingTrackIndex = -1;

    /**
     * serviceBound becomes true only once the connection arrives. serviceStarting is raised before
     * bindService, so a second onStart does not bind again while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private Playlist playlist;
    private int toolbarColor;
    /**
     * activeColor tints the transport buttons and time texts, and inactiveColor tints the shuffle
     * and repeat indicators when they are off. applyToolbarColors sets both before the indicators
     * read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Holds the result of Playlist.isExpandable on the track resource arrays. When true, the
     * playlist is loaded, expanded and saved through the playlist manager service instead of being
     * built in place. onRestart and onStop check it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter starts the first track and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null,
     * startRefreshProgress records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    private boolean needRefreshAction; // flag to remember if a refresh action is needed
    private boolean startProgressWhenReady; // flag to remember if we need to start refreshing the playlist

    boolean showingTrackInfo; // flag to remember if we are showing the track info dialog
    private View trackInfoView; // detail view for track info dialog
    /**
     * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
     * captures it, and onPrepareDialog restores it with a posted scrollTo. Fresh track info resets
     * it to 0.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem; // track item for getting track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from the bundle. differsFromLastFailedUri compares a live stream's uri with it, and
     * a match means the stream is not queried again.
     */
    volatile String lastFailedUri;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper. The share actions pass it
     * when building the fallback text from the app name.
     */
    int themeColor = -1;
    private String statusText; // app status line

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which
     * selections onContextItemSelected acts on. shareOptionVisible does the same for the share
     * action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    // UI views for seekbar, play button, etc.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the visibility the next blink tick applies to the current-time text, and flips after
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the track info
     * callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Set when cacheConnection connects. cacheBound reports whether the binding is live, and
     * onStop unbinds only when it is true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // state for background loading and processing
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoadTask playlistLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheStatusTask cacheStatusTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The task currently fetching track info, if any. Cancelling the progress dialog or destroying
     * the activity cancels it, and showTrackInfo or the error paths clear it once a result
     * arrives.
     */
    TrackInfoTask trackInfoLoader;

    private boolean retainingInstance;

    // service connections and receivers

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder, and get() on its serviceReference returns the running
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // updateSeekBar runs now because it enables the bar only once audioService is
            // available.
            updateSeekBar();
            // A service that is already paused makes the current-time text blink, matching the
            // Paused broadcast handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance so both share one current index and state. If
            // the service holds nothing or an empty list, the local playlist is pushed into it. A
            // different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;

                        // Same reset as wherever the activity hands a playlist to the service:
                        // playlistOffset back to 0 and auto-advance off.
                        audioService.playlistOffset = 0;
                        audioService.setAutoAdvance(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoAdvance(false);
                }

                // A refresh that was waiting for the service starts the first track now that the
                // service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences, now with the
            // colours the connection can use.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache connection asks the service to load the cache data file and then starts a
     * CacheStatusTask to reconcile each track's cache state with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio314571_cache.dat");
            // The scan runs after queueLoad so that it checks the playlist against the loaded
            // cache entries.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;

            playlistLoader = null;
        }
    };

    /**
     * BlinkTimer repeatedly runs this toggle on currentTimeView to flash the elapsed time while
     * paused. stopBlinking halts it and forces the view visible, so it never stays hidden.
     */
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, and posts itself again every 1000 ms while the
     * service is playing. onStop nulls seekBar, so the next tick finds no bar and the chain ends.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar's view ties the next tick to that view; the
                        // chain stops as soon as isPlaying returns false.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // lifecycle methods
    @Override
    public void onCreate(final Bundle savedInstance) {

        super.onCreate(savedInstance);

        // set default activity title
        setToolbarTitle(R.string.Audio314571_activity_title);

        // The control bar lives in a ViewStub, so its layout is inflated only here. If inflation
        // yields no view, the stub is hidden with GONE.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // set up button touch listeners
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up audio list
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout when rows update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // set initial states
        boolean startedLoadingTrackInfo = false;

        // These keys are the ones written by onSaveInstanceState. Missing strings come back null
        // and the scroll offset defaults to 0.
        if (savedInstance != null) {
            // recall what we last showed
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstance.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");

            startedLoadingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            // Putting the saved title back right away keeps the status line from going blank until
            // the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the manager service is already loading, as after a rotation, the result will arrive
        // as a broadcast and nothing new is started here. Otherwise an expandable playlist is
        // requested from the manager, and a plain one is built straight from the resource arrays.
        if (!Audio314571_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314571_track_types,
                    R.array.Audio314571_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // reload at once while showing track info, otherwise allow a day before refreshing
                final long maxAge;

                if (showingTrackInfo || startedLoadingTrackInfo) {
                    maxAge = 0;
                }
                else {
                    // 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day.
                    maxAge = 24L * 60L * 60L * 1000L;
                }

                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // The builder takes a fixed id plus the files, titles, descriptions and types
                // arrays. Play order and repeat mode come from the stored preferences, and
                // managerClassName records this activity's class.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio314571/playlist_794971_702461_314571";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                      R.array.Audio314571_track_files,
                      R.array.Audio314571_track_titles,
                      R.array.Audio314571_track_descriptions,
                      R.array.Audio314571_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.managerClassName = getClass().getName();

                playlist = trackBuilder.build();
                // A built playlist needs no manager round trip, so the adapter is set up at once.
                setupAdapter();
            }
        }
        else {
            // A fresh start while the manager is still loading has no saved flags, so they are
            // recomputed from the resource arrays. A restart after rotation keeps the restored
            // values.
            if (savedInstance == null) {
                needRefreshAction = Playlist.isExpandable(this,
                                                     R.array.Audio314571_track_types,
                                                     R.array.Audio314571_track_files);

                playlistExpandable = needRefreshAction;
            }

            // While an expansion is running, the refresh spinner is shown, or queued if the menu
            // does not exist yet.
            if (Audio314571_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adWrapper);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are written to preferences each time the activity
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only when non-null; onCreate's getParcelable then returns null and no
        // load is assumed.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is open with its view inflated.
        // Otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // get current scroll position of description text
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 for the background means no swatch colour, so the control bar keeps its current
     * background. The foreground colour is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;

            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fgColor);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Recorded before the superclass builds the retained object. onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with BIND_AUTO_CREATE, so binding creates it if needed.
        // PLAYER_TYPE 0 matches the value the play button sends.
        if (!serviceBound && !serviceStarting) {
            // bind the service as a background audio player
            serviceStarting = true;
            final Intent startService = new Intent("com.tordenor.djsnakemagentariddimsong.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately. Its connection starts the first cache status
        // scan.
        if (!cacheBound) {
            bindService(new Intent("com.tordenor.djsnakemagentariddimsong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // do this if we haven't already created the receiver
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The bar is refreshed at once from whatever service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ad and checks the manager's status. An
        // EXPANDED status starts another expansion, and SAVED reloads the saved file with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio314571_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved on every stop unless a save is already running.
            if (!Audio314571_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A scan still running would otherwise keep reading cacheService after the binding below
        // is dropped.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding resets both service flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // if we registered a receiver, unregister it.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // if we registered a receiver, unregister it.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // if we registered a receiver, unregister it.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateSeekBar and setTrackTitle look them up again. A null
        // seekBar also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request to show it.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track info task is cancelled so that it does not report into a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // come here when user comes back from the write settings page
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // if we have a pending request, handle it now
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestWriteStorage and map to ringtone types 1, 2
        // and 4, the only values getRingtoneTypeName accepts. pendingTrackIndex holds the
        // playlist index of the chosen track.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // show a custom toolbar color as well as appropriate foreground colors
    private void applyToolbarColors(final int color) {

        // With -1, the active colour comes from the text colour of the toolbar theme, and stays
        // unchanged when no theme attribute is set. inactiveColor starts equal to it and is
        // replaced by the theme's secondary colour when a theme exists.
        if (color == -1) {
            final int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor =
                    ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Play, pause, previous, next and the time texts take the active colour. Shuffle and
        // repeat start inactive, and updateModeIndicators recolours whichever mode is on.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds share text as the title followed by any of artist, album and year in brackets, then
     * the uri when it is shareable. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". With no title, only the uri is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String message = "";

        if (item != null) {
            String shareText = "";

            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                shareText = title;

                // Brackets are added only when at least one of artist, album or year is non-empty,
                // and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";

                    if (hasArtist) {
                        shareText += artist;

                        if (hasAlbum) {
                            shareText += ", " + album;
                        }

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                }

                if (item.hasShareableUri()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }

            message = shareText;
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Records the request, then either asks for storage permission or carries it out at once.
     * Codes 1, 2 and 3 mean ringtone, notification and alarm. A permission answer arrives in
     * onRequestPermissionsResult with the same code, which then uses the stored index.
     */
    private void requestWriteStorage(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // This branch runs while storage access is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog is shown first. Its OK button
            // requests the permission with the stored code, and cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314571.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is already held, so the sound is set straight away and the pending values
            // are cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // The OK button opens the system write-settings page for this package with request code
        // 50, and onActivityResult continues from there. Cancel or back drops the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.djsnakemagentariddimsong"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by `which`. Dismissing
        // with back or outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings right is granted at install time, so no runtime
        // check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony. Only then does it start SetRingtoneService with the item, the audio
     * folder and the type. The outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // Without mounted external storage no sound is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
     * IllegalArgumentException for anything else. The request codes 1 to 3 map onto exactly these
     * three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The bar is looked up again on every call because onStop nulls it. It is enabled only while
     * the service plays this activity's playlist. Its maximum is the track duration, so progress
     * and seek use the same units as getCurrentPosition.
     */
    void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when trackTitleView was reset,
                    // which happens after onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The periodic updater is started only while playing. A paused track keeps the
                    // static position set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only touch changes seek the
                // service, and only while this playlist is current; the elapsed-time text follows
                // the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress,
                            final boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The pause button is shown only while playing this playlist;
                // updatePlayPauseButtons checks that itself.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The refreshBlinker field is initialised at construction, so the null checks here and in
     * stopBlinking never skip once the activity exists.
     */
    private void startBlinking() {
        if (refreshBlinker != null) {
            refreshBlinker.start();
        }
    }

    private void stopBlinking() {
        // Making the view visible after stopping undoes a blink that ended on its hidden phase.
        if (refreshBlinker != null && currentTimeView != null) {
            refreshBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists by isSamePlaylist rather than by reference, so a freshly loaded copy
        // of the same playlist still counts as current.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Exactly one of play and pause is visible: pause while the service is playing this
        // playlist, and play otherwise.
        final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep the
        // line and the receivers can compare against it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(final String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Id 2 fills the track info dialog from the trackInfo* fields. Id 3 is the progress dialog,
     * and preparing it starts the load that later opens dialog 2. A title falls back to
     * track_has_no_title, and every other section is hidden with GONE when its text is empty.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 : {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textHolder = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textHolder != null) {

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textHolder.setText( trackInfoTitle );
                        }
                        else {
                            textHolder.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    textHolder = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textHolder != null) {
                            textHolder.setText( trackInfoArtist );
                            textHolder.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textHolder != null) {
                            textHolder.setVisibility(View.GONE);
                        }
                    }

                    final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    final View line2 = trackInfoView.findViewById(R.id.album_line);
                    textHolder = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }

                        if (textHolder != null) {
                            textHolder.setText( trackInfoAlbum );
                            textHolder.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }

                        if (textHolder != null) {
                            textHolder.setVisibility(View.GONE);
                        }
                    }

                    final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                    final View line3 = trackInfoView.findViewById(R.id.year_line);
                    textHolder = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading3 != null) {
                            heading3.setVisibility(View.VISIBLE);
                        }

                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }

                        if (textHolder != null) {
                            textHolder.setText( trackInfoYear );
                            textHolder.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading3 != null) {
                            heading3.setVisibility(View.GONE);
                        }

                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }

                        if (textHolder != null) {
                            textHolder.setVisibility(View.GONE);
                        }
                    }

                    final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textHolder = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading4 != null) {
                            heading4.setVisibility(View.VISIBLE);
                        }

                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }

                        if (textHolder != null) {
                            textHolder.setText( trackInfoShoutcast );
                            textHolder.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading4 != null) {
                            heading4.setVisibility(View.GONE);
                        }

                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }

                        if (textHolder != null) {
                            textHolder.setVisibility(View.GONE);
                        }
                    }

                    final View heading5 =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View line5 =
                            trackInfoView.findViewById(R.id.description_line);
                    textHolder = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading5 != null) {
                            heading5.setVisibility(View.VISIBLE);
                        }

                        if (line5 != null) {
                            line5.setVisibility(View.VISIBLE);
                        }

                        if (textHolder != null) {
                            textHolder.setText( trackInfoDescription );
                            textHolder.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo is posted so it runs after the new text has been laid
                                // out; run earlier, the offset could exceed the content height and
                                // be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading5 != null) {
                            heading5.setVisibility(View.GONE);
                        }

                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }

                        if (textHolder != null) {
                            textHolder.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3 : {
                final AudioItem gettingItem = trackInfoItem;
                // With no item to fetch, for example after a restore without a load in progress,
                // the progress dialog is removed through the handler.
                if (gettingItem != null) {

                    if (gettingItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri is non-null and differs from
                        // lastFailedUri. Otherwise track info is shown at once from the item with
                        // an empty result.
                        if (differsFromLastFailedUri(gettingItem.uri)) {
                            final String streamUri = gettingItem.uri;

                            // Live streams are queried remotely for metadata. On success,
                            // showTrackInfo builds the dialog text from the result. On error,
                            // MetadataCallback reports it and the info dialog is shown from the
                            // item's own title and description with the other sections blank.
                            trackInfoItem = gettingItem;

                            final TrackInfoCallback callback = new TrackInfoCallback() {

                                @Override
                                public void onTaskFinished(final DownloadResult result) {
                                    showTrackInfo(gettingItem, result);
                                }

                                @Override
                                public void onError(final String message, final int code) {
                                    new MetadataCallback(Audio314571.this, gettingItem).onError(message, code);

                                    trackInfoLoader = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);

                                                trackInfoTitle = gettingItem.title;
                                                trackInfoDescription = gettingItem.description;

                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                            final RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(streamUri);
                        }
                        else {
                            showTrackInfo(gettingItem, DownloadResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = gettingItem;
                        final TagInfoCallback callback = new TrackInfoLoadedCallback(this, gettingItem);

                        // Bundled assets are read through a file descriptor from the asset
                        // manager, and other items through their uri. The path is the playlist's
                        // audio folder, or the builder default, joined with "/". Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; an empty folder leaves
                        // "a.mp3".
                        if (gettingItem.isAsset()) {

                            final AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                            trackInfoLoader = loader;

                            try {
                                String assetName = gettingItem.uri;
                                final String assetFolder = (playlist != null) ? playlist.audioFolder
                                        : new Playlist.PlaylistBuilder(this).audioFolder;

                                if (assetFolder != null && !"".equals( assetFolder )) {
                                    assetName = assetFolder + "/" + gettingItem.uri;
                                }

                                loader.execute( getAssets().openFd(assetName) );
                            }
                            catch (final IOException e) {
                                // If the asset cannot be opened, the task is dropped and
                                // TrackInfoFallback is posted in its place.
                                e.printStackTrace();

                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, gettingItem));
                                }
                            }
                        }
                        else {

                            final UriTrackInfoTask loader = new UriTrackInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(gettingItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog = null;

        switch (id) {
            case 2 : {

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time dialog 2 is shown. OK and cancel both clear showingTrackInfo, so a later
                // restore does not reopen it.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =  new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3 : {

                // Cancelling the progress dialog cancels the running load and removes the dialog,
                // so the next showDialog(3) builds a new one and starts a fresh load.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /** Each Audio context menu uses this */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu menu,
            final int index) {

        // The menu group id encodes the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info. The item id carries the playlist index, which onContextItemSelected reads
        // back. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle( item.title );
                menu.add(6, index, 0,
                         R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // Counts as true unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager leaves
        // it true.
        boolean hasTelephony = true;

        TelephonyManager tm =
                (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean success;
        // The item id is the playlist index set by onCreateItemContextMenu. -1 means no index and
        // goes to the superclass. Any group handled here returns true.
        final int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1 : {
                    // Groups 1 to 3 first need the write-settings right when the device requires
                    // it, and then storage permission. Either step may defer the action to a
                    // dialog or a later callback.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2 : {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3 : {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4 : {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {

                                String description = describeTrack(selectedItem);

                                if (description.length() == 0) {
                                    description =
                                            getString(R.string.listening_to,
                                                    ThemeHelper.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Shows the progress dialog; onPrepareDialog for id 3 reads trackInfoItem and
                // starts the load.
                case 6 : {
                    if (playlist != null) {
                        AudioItem itemToRead = playlist.getItem(index);
                        if (itemToRead != null) {
                            itemToRead.type.isLiveStream();
                            trackInfoItem = itemToRead;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download a non-live, downloadable item, with autoplay true and
                // false respectively. They call the bound cache service directly, or send a
                // DOWNLOAD intent when it is not bound.
                case 11:
                    if (playlist != null) {
                        final AudioItem itemToDownload = playlist.getItem(index);

                        if (itemToDownload != null && itemToDownload.isDownloadable()) {
                            if (!itemToDownload.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(itemToDownload.uri, false, true);
                                }
                                else {
                                    // send intent to download item
                                    final Intent intent =
                                            new Intent(
                                                    "com.tordenor.djsnakemagentariddimsong.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.tordenor.djsnakemagentariddimsong.extra.FROM_URI",
                                            itemToDownload.uri);
                                    intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem itemToDownload = playlist.getItem(index);

                        if (itemToDownload != null && itemToDownload.isDownloadable()) {
                            if (!itemToDownload.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(itemToDownload.uri, false, false);
                                }
                                else {
                                    // send intent to download item
                                    final Intent intent =
                                            new Intent(
                                                    "com.tordenor.djsnakemagentariddimsong.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.tordenor.djsnakemagentariddimsong.extra.FROM_URI",
                                            itemToDownload.uri);
                                    intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13 : {
                    if (playlist != null && cacheService != null) {
                        final AudioItem itemToCancel = playlist.getItem(index);

                        if (itemToCancel != null) {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                }

                case 14 :
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15 :
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing.
                case 16 : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoAdvance(false);

                            startService(
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17 : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoAdvance(false);

                            startService(
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                    }
                    break;
                }

                // Rewinding the current track seeks the service to 0 and resets its stored
                // progress. For any other row only the stored progress is reset, and only when the
                // cache service is bound. The list is redrawn only if something changed.
                case 18 : {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoAdvance(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, through the bound service or with a DELETE intent when
                // unbound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem itemToDelete = playlist.getItem(index);

                        if (itemToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile( itemToDelete.uri );
                            }
                            else {
                                // send intent to delete item
                                final Intent intent =
                                        new Intent(
                                                "com.tordenor.djsnakemagentariddimsong.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.tordenor.djsnakemagentariddimsong.extra.FROM_URI",
                                        itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            success = true;
        }
        else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Runs a cache check over the owner's playlist off the main thread. An entry marked downloaded
     * loses the mark when caching is off or its file is gone. A QUEUED entry starts downloading
     * when queueing is on. A PLAYING or STREAMING entry that is not the current track becomes
     * STOPPED. The current track takes STREAMING, PLAYING or PAUSED from the service. Without an
     * audio service only the downloaded check runs.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio314571 owner;

        @Override
        protected final Object doInBackground(
                final Object ... passedArgs) {

            boolean resultFlag = false;

            if (owner.playlist != null && owner.cacheService != null) {

                final boolean trackCaching = CachePreferences.isCacheEnabled();
                final boolean queueing = CachePreferences.isQueueEnabled();

                if (owner.audioService != null) {

                    final boolean isCurrentPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem =
                            isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int numItems = owner.playlist.size();

                    // The loop tests isCancelled on each item, so cancel(true) from
                    // startCacheStatusTask or onStop ends the scan early.
                    for (int x = 0; x < numItems && !isCancelled(); ++x) {
                        final AudioItem item = owner.playlist.getItem(x);

                        if (item != null) {
                            final String filename = item.uri;
                            final boolean isCurrentTrack = item.matches(currentItem);

                            // see if the item is cached already
                            if (owner.cacheService.hasItem(filename)) {

                                final CacheItem cacheItem = owner.cacheService.getItem(filename);

                                // verify the item is still cached
                                if (cacheItem.downloaded) {
                                    if (!trackCaching || owner.cacheService == null ||
                                        filename == null || filename.length() <= 0 ||
                                        !new File(owner.cacheService.getPath(filename)).exists()) {

                                        owner.cacheService.setDownloaded(filename, false);
                                        resultFlag = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queue item if it should be cached
                                if (queueing && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                              owner.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!isCurrentPlaylist || !isCurrentTrack)) {

                                        owner.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        resultFlag = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                // set state to playing if it is the current item
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                        resultFlag = true;
                                    }
                                    else {
                                        owner.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                        resultFlag = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    resultFlag = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int numItems = owner.playlist.size();

                    for (int x = 0; x < numItems && !isCancelled(); ++x) {
                        final AudioItem item = owner.playlist.getItem(x);

                        if (item != null) {
                            final String filename = item.uri;

                            // see if the item is cached already
                            if (owner.cacheService.hasItem(filename)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(filename);

                                // verify the item is still cached
                                if (cacheItem.downloaded) {
                                    if (!trackCaching || owner.cacheService == null ||
                                        filename == null || filename.length() <= 0 ||
                                        !new File(owner.cacheService.getPath(filename)).exists()) {

                                        owner.cacheService.setDownloaded(filename, false);
                                        resultFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is true if any cache entry changed, and onPostExecute redraws the list
            // only then.
            return new Boolean(resultFlag);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(
                final Object result) {

            final boolean success = ((Boolean)result).booleanValue();

            // Skipped after cancellation, and when the owner's list view is gone.
            if (!isCancelled() && success && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a new cache status task, cancelling one still running.
     */
    private void startCacheStatusTask() {
        // Any scan still running is cancelled. owner is set before execute because doInBackground
        // reads the playlist and services through it.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.owner = this;
        cacheStatusTask.execute();
    }

    private void savePlaylistState() {

        if (layoutManager != null) {

            // -1 means no row is fully visible, which is stored as 0.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }

            // getPreferences(Context.MODE_PRIVATE) is this activity's private preference file;
            // setupAdapter reads listIndex back from it.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, or hands the new playlist to the existing one. It then
     * scrolls back to the stored listIndex and starts the first track if a refresh is pending and
     * the service is stopped, or paused on another playlist.
     */
    void setupAdapter() {

        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio314571));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

            if (pref != null) {
                final int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private void savePlaylist() {

        // The playlist goes to the manager through the static setCurrentPlaylist, not the intent;
        // only the file name travels as an extra.
        final Intent intent =
                new Intent(
                        "com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio314571_PlaylistManager.class);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
                "Audio314571_playlist.json");
        Audio314571_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the fixed id, the preferred play order and repeat mode,
     * and this class name. The manager fills it from the resource array ids in the intent and is
     * asked to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        // set up playlist, playorder and repeatmode here
        final Intent intent =
                new Intent(
                        "com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio314571_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio314571/playlist_794971_702461_314571";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerClassName = getClass().getName();

        Audio314571_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314571_track_files);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314571_track_titles);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314571_track_descriptions);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314571_track_types);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
                "Audio314571_playlist.json");
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * onCreate passes 0 while track info is involved and 86,400,000 otherwise, and onRestart
     * passes one day. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMilliseconds) {

        final Intent intent =
                new Intent(
                        "com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio314571_PlaylistManager.class);
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME",
                "Audio314571_playlist.json");
        intent.putExtra(
                "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Moves the playlist cursor and reads the item from the adapter, and acts only if both the
     * item and the service exist. It then pushes the playlist into the service, turns off
     * auto-advance and sends the play action with the index.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex( trackIndex);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay = null;

        if (adapter != null) {
            itemToPlay = adapter.getItem(trackIndex);
        }

        if (itemToPlay != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;

            audioService.setAutoAdvance( false );

            final Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            startIntent.putExtra(
                    "com.tordenor.djsnakemagentariddimsong.extra.TRACK_INDEX",
                    trackIndex);
            startService(startIntent);

            // Clearing the view makes updateSeekBar take the title from the service.
            trackTitleView = null;

            // Starting the service alone does not bind it, so an unbound activity binds with the
            // same intent. The connection callback then refreshes the bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    // hands the newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds an older copy of the same playlist whose content differs, the new
        // playlist takes over its current track. The old index is kept if it still points at the
        // playing item; otherwise the item is looked up in the new list, first with indexOf and
        // then by uri. A different playlist in the service makes the method return with nothing
        // changed.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceCurrentPlaylist = audioService.getPlaylist();

            if (serviceCurrentPlaylist != null) {
                // prepareComparison is called before contentEquals.
                Playlist.prepareComparison();

                if (!serviceCurrentPlaylist.contentEquals(playlist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = serviceCurrentPlaylist.getCurrentIndex();

                    if (currentIndex == -1 ||
                        !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem newCurrentItem = audioService.getCurrentItem();

                        if (newCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(newCurrentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(newCurrentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // A track missing from the new list (index -1) leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }

                // The playback state is copied into the playlist before it is handed to the
                // service, including when the contents were equal.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.playlistOffset = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /** Whether a home button should be provided. */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314571_activity_title);
    }

    /**
     * Yields "audio_event", built as "Audio" lower-cased plus "_event".
     */
    private static String analyticsEventName() {
        String activityType = "Audio";

        activityType = activityType.toLowerCase() + "_event";

        return activityType;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /** Each Audio audio list row uses this. */
    @Override
    public final void onItemClick(
            final int index) {

        // Negative indexes, such as RecyclerView's -1 for no position, are ignored.
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean differsFromLastFailedUri(final String uri) {
        // True for a non-null uri that differs from lastFailedUri.
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Display track info after it is collected.
     * @param newDownloadResult New track info
     */
    void showTrackInfo(
            final AudioItem item,
            final DownloadResult newDownloadResult) {

        // The loader and item are cleared at once; the dialog work is posted to the handler and
        // runs on its thread.
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A result that is the shared empty instance counts as no metadata. A song
                    // title is added below the track title after a blank line. The stream block
                    // lists online/offline, current and unique listeners, peak, maximum and
                    // bitrate, one per line, with online meaning a non-zero streamStatus.
                    if (newDownloadResult != null && newDownloadResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (newDownloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle =  item.title +
                                              lineSeparator + lineSeparator +
                                              newDownloadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                            (newDownloadResult.streamStatus != 0 ?
                              getString(R.string.metadata_status_online) :
                              getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(
                              R.string.metadata_current_listeners,
                                newDownloadResult.currentListeners,
                                newDownloadResult.uniqueListeners) + lineSeparator +
                                getString(
                              R.string.metadata_peak_listeners,
                                newDownloadResult.peakListeners) + lineSeparator +
                                getString(
                              R.string.metadata_max_listeners,
                                newDownloadResult.maxListeners) + lineSeparator +
                                getString(
                              R.string.metadata_bitrate,
                                newDownloadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no artist, album or year, so those sections are
                    // hidden; the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum =   "";
                    trackInfoYear =    "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastFailedUri( item.uri );
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu)   {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing visible, the share action always shows in the bar with the share icon;
        // otherwise it is removed.
        if (shareOptionVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)   {

        // The radio entries are checked from the stored preferences each time the menu opens: any
        // order other than SEQUENTIAL checks shuffle-on, and OFF keeps the repeat-off default.
        final MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)   {
            final SubMenu shuffleSubMenu =
                    shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                int selectId = R.id.shuffle_mode_off;

                if (getShuffleMode() != Playlist.PlayOrder.SEQUENTIAL) {
                    selectId = R.id.shuffle_mode_on;
                }

                final MenuItem selectItem =
                        shuffleSubMenu.findItem(selectId);

                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)   {
            final SubMenu repeatSubMenu =
                    repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                int selectId = R.id.repeat_mode_off;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        break;

                    case ONE_TRACK :
                        selectId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        selectId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem selectItem =
                        repeatSubMenu.findItem(selectId);

                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)   {
        boolean success = false;

        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.refresh :

                // A refresh saves the scroll position before expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;

            // This case only shows the no_current_track message.
            case R.id.goto_current_track :

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // The shuffle cases leave success false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_off :

                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on :

                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off :

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single :

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all :

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.share : {
                String description = "";

                // With a track loaded, the share text is the now-playing text, unless it is empty
                // or no_track, followed by a shareable uri. Without one, the playlist's current
                // item is described instead. An empty result falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        description =
                            getString(R.string.listening_to, currentTitle);
                    }

                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += trackItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            final AudioItem currentTrack =
                                    playlist.getCurrentItem();
                            description = describeTrack(currentTrack);
                        }
                    }
                }

                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                success = true;
                break;
            }

            case R.id.stop :

                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                success = true;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * The local playlist takes the order and is shuffled when the order is SHUFFLE. The service's
     * playlist is reshuffled only when hasSameOrder reports that its order differs from the local
     * one. The choice is stored under PLAYLIST_MODE and a non-empty description is toasted.
     */
    private void setShuffleMode(
            final Playlist.PlayOrder playOrder,
            final String description) {

        if (playlist != null) {
            playlist.playOrder = playOrder;

            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;

            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        // Play order is stored in a named shared preference file rather than
        // getPreferences(Context.MODE_PRIVATE), so it is not tied to this activity.
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.tordenor.djsnakemagentariddimsong.AudioActivity",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", playOrder.name() );
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Determine if the playlist is shuffled or not. Checks saved preferences first.
     * If no preferences yet, check the playlist itself, then the audio service.
     * If nothing yet found, then assume not shuffled.
     */
    private Playlist.PlayOrder getShuffleMode() {

        // Preferences default to SEQUENTIAL. valueOf throws IllegalArgumentException for a stored
        // string that is not a PlayOrder name.
        Playlist.PlayOrder shuffleMode = null;

        // try to load from preferences
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.tordenor.djsnakemagentariddimsong.AudioActivity",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode =
                    Playlist.PlayOrder.valueOf(
                        preferences.getString(
                                "PLAYLIST_MODE",
                                Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        // if still not found, then make our own decision
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
            else /* can't find out, so assume not shuffled */{
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateShuffleIndicator(final Playlist.PlayOrder playOrder) {

        final ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only turns active. Other orders reset the
            // icon and use the inactive tint.
            switch (playOrder) {
                case SEQUENTIAL :
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the shared REPEAT_MODE
     * preference, in that order; a non-empty description is then toasted.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode,
            final String description) {

       if (audioService != null) {
          audioService.setRepeatMode(repeatMode);
       }

       if (playlist != null) {
           playlist.repeatMode = repeatMode;
       }

       updateRepeatIndicator(repeatMode);

       final SharedPreferences preferences =
               getSharedPreferences(
                       "com.tordenor.djsnakemagentariddimsong.AudioActivity",
                       Context.MODE_PRIVATE);

       if (preferences != null) {
           final SharedPreferences.Editor editor = preferences.edit();

           if (editor != null) {
               editor.putString("REPEAT_MODE", repeatMode.name());
               editor.commit();
           }
       }

       if (description != null && description.length() > 0) {
           showToast(description);
       }
    }

    /**
     * Preferences default to OFF. valueOf throws IllegalArgumentException for a stored string that
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        // try to load from preferences
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.tordenor.djsnakemagentariddimsong.AudioActivity",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            preferences.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

        // if still not found, then make our own decision
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else /* can't find out, so assume no repeat */{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {

        final ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon, and the
            // SRC_IN active tint is the one left in effect. OFF uses the inactive tint.
            switch (repeatMode) {
                case OFF :
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored.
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

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play pushes the local playlist into the service and starts at its current index, or
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;

                    final Intent startIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startIntent.putExtra(
                            "com.tordenor.djsnakemagentariddimsong.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            }

            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local cursor moves and the list is redrawn to show the new current row. With
                // no playlist, an error toast appears.
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                final Playlist.PlayOrder shuffleState = getShuffleMode();

                if (shuffleState == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatState = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode each
                // time.
                switch (repeatState) {
                    case OFF :
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies the audio service's broadcasts to the controls, ignoring all of them unless the
     * service is playing this activity's playlist. STATE_CHANGED maps Preparing, Stopped, Playing
     * and Paused onto the buttons, bar and blinking, then redraws the list and restarts the cache
     * scan. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.tordenor.djsnakemagentariddimsong.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateName =
                            intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.STATE");
                    intent.getIntExtra(
                            "com.tordenor.djsnakemagentariddimsong.extra.PLAYER_TYPE",
                            0);

                    // valueOf needs the STATE extra to be an exact PlaybackState name.
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf( stateName );

                    switch (state) {
                        case Preparing : /* The audio service is preparing to play a track */

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped : /* Playback was stopped */

                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Stopping clears the title unless it already shows no_track.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }

                            break;

                        case Playing : /* Playback has started */

                            // update total play time
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;

                        case Paused : /* Playback is paused */

                            updatePlayPauseButtons(false);

                            startBlinking();

                            break;

                        default:
                            break;
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // The cache status follows the player's state too.
                    startCacheStatusTask();
                }
                else if ("com.tordenor.djsnakemagentariddimsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position =
                                intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.tordenor.djsnakemagentariddimsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                   String newText =
                           intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, new text is blanked if the title
                    // already shows something other than no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        final AudioService.PlaybackState playbackState =
                                audioService.getPlaybackState();

                        if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }

                    setTrackTitle(newText);
                }
                else if ("com.tordenor.djsnakemagentariddimsong.broadcast.TRACK_CHANGED".equals(action)) {
                    // track is changing
                }
                else if ("com.tordenor.djsnakemagentariddimsong.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.tordenor.djsnakemagentariddimsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or sets startProgressWhenReady so
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and always cancels a deferred start.
     */
    void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }


    /**
     * This method receives intents from the playlist manager. Intents include
     * PLAYLIST_LOADED, PLAYLIST_SAVED, and others.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, apply the
         * stored repeat and shuffle modes, merge it into the service and rebuild the adapter.
         * LOADED also saves and refreshes the seek bar; EXPANDED stops the spinner.
         * PLAYLIST_NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service only if it was playing the old one
                final boolean changingPlaylist =
                        !(audioService == null ||
                          audioService.getPlaylist() != null &&
                          !audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                final Playlist.PlayOrder defaultShuffleMode = getShuffleMode();

                final Playlist serviceReadyPlaylist = Audio314571_PlaylistManager.getCurrentPlaylist();

                if (serviceReadyPlaylist != null) {
                    playlist = serviceReadyPlaylist;

                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playOrder = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    // do automatic save
                    savePlaylist();

                    if (changingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist makes the time text blink again.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // do an expanding reload
                expandPlaylist();
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new playlist to the service only if it was playing the old one
                final boolean changingPlaylist =
                        !(audioService == null ||
                          audioService.getPlaylist() != null &&
                          !audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                final Playlist.PlayOrder defaultShuffleMode = getShuffleMode();

                final Playlist serviceReadyPlaylist = Audio314571_PlaylistManager.getCurrentPlaylist();

                if (serviceReadyPlaylist != null) {
                    playlist = serviceReadyPlaylist;

                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playOrder = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    if (changingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra(
                        "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf needs the STATUS extra to be an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
     }
}
