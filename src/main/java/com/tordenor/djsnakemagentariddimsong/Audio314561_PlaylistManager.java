/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static field read through getCurrentPlaylist. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, and each outcome goes out as a broadcast.
 * Cancel requests are caught in onStartCommand on the main thread, so they can reach the loader or
 * builder while the worker is busy. Expanding works on whatever playlist an earlier load or
 * setCurrentPlaylist stored.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314561_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances; replaced only after a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Last value given to setStatus; the broadcasts read the status name from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio314561_PlaylistManager() {
		super("Audio314561_PlaylistManager");
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
				// Default limit is 1000*60*60*24 = 86,400,000 ms, one day; zero or less turns the
				// age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel source stops the result being used: the flag, the loader just
					// used, or a builder left from an earlier expand in this instance.
					if ( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) ) {
						if ( loadedPlaylist != null ) {
							if ( loadedPlaylist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( broadcastIntent );
							}
						}
						else {
							// Sent for a stale, missing or unreadable file, with STATUS saying
							// which; a loader that fails without an exception leaves it at
							// LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS", status.name() );
							broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcastIntent );
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else {
					// A null or empty filename ends the load at once; a null one is simply left
					// out of the error broadcast.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist in the middle of this expand.
				final Playlist currentPlaylist = Audio314561_PlaylistManager.currentPlaylist;
				if ( currentPlaylist != null ) {
					final String playlistId = currentPlaylist.id;
					final int filesResID = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					Playlist expandedPlaylist = null;
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
					}
					else if ( currentPlaylist != null ) {
						Resources resources = this.getResources();
						if ( resources != null ) {
							// Stored in the shared field before addTracks runs so a cancel can
							// reach it; id, title and metadata carry over, and the tracks come
							// from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
							if ( expander != null ) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = currentPlaylist.description;
								builder.coverArt = currentPlaylist.coverArt;
								builder.category = currentPlaylist.category;
								builder.options = currentPlaylist.options;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during the build wins over any result it returned.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Audio314561_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( broadcastIntent );
						}
						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else if ( !cancelled ) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else {
					// Nothing to expand, so the error broadcast carries neither filename nor
					// playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; savePlaylist sets SAVED or ERROR_SAVING and
				// sends the matching broadcast.
				savePlaylist( Audio314561_PlaylistManager.currentPlaylist, filename );
			}
			else if ( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.CANCEL".equals(action) ) {
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect while onHandleIntent is still busy; stopSelf then leads to onDestroy.
	 */
	@Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.action.CANCEL".equals( action ) ) {
                this.cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is flagged cancelled unless the status is SAVING, so a
		// save in progress is not marked cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Creates a fresh loader in the shared field and converts the file only when its timestamp is
	 * within the limit. Example: limit 86,400,000 ms and a file saved 90,000,000 ms before
	 * currentTime gives age 90,000,000, so status is STALE and null is returned; a timestamp after
	 * currentTime gives a negative age, also STALE. A cancelled or failed loader returns null with
	 * the status unchanged.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so the time spent reading the file does not add to the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long age = currentTime - loader.timestamp;
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( FileNotFoundException e ) {
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename or an IOException from save all end with
	 * ERROR_SAVING and an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcastIntent );
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Carries the current status name; FILENAME and PLAYLIST_ID are added only when non-null, so
	 * either may be absent for receivers.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS", status.name() );
		if (filename!=null) {
			broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename );
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra( "com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcastIntent );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( final Playlist currentPlaylist ) {
		Audio314561_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding( final ContextWrapper ctx ) {
		return getStatus( ctx ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( final ContextWrapper ctx ) {
		final PlaylistStatus currentStatus = getStatus( ctx );
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( final ContextWrapper ctx ) {
		final PlaylistStatus currentStatus = getStatus( ctx );
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it works with no running service and returns the last value
	 * written even after the service stops, or UNKNOWN with no entry; valueOf needs a
	 * PlaylistStatus name, as setStatus writes.
	 */
	static PlaylistStatus getStatus( final ContextWrapper ctx ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( "com.tordenor.djsnakemagentariddimsong.Audio314561.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
}
