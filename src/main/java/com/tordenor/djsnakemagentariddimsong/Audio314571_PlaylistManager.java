package com.tordenor.djsnakemagentariddimsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314571_PlaylistManager extends IntentService
{
	/*
	 * This IntentService allows other activities to load, 
	 * expand and save playlists asynchronously.
	 * 
	 * Results are reported through broadcasts (category DEFAULT):
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
	 * PLAYLIST_SAVED and ERROR. The current status is also stored
	 * in the shared preferences and can be read via getStatus().
	 */
	
	
	// Action strings
	
	protected static final String ACTION_CANCEL = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.CANCEL";
	
	protected static final String ACTION_EXPAND = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.EXPAND";

	protected static final String ACTION_LOAD = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.LOAD";

	protected static final String ACTION_SAVE = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.action.SAVE";

	// Broadcast strings
	
	protected static final String BROADCAST_ERROR = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.ERROR";
	
	protected static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String BROADCAST_PLAYLIST_LOADED = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_LOADED";

	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_SAVED = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Common extras string
	
	protected static final String EXTRA_FILENAME = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME";
	
	protected static final String EXTRA_STATUS =
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS";

	
	// Extras strings - EXPAND action
	
	protected static final String EXTRA_FILES_RES_ID = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILES_RES_ID";
	
	protected static final String EXTRA_TITLES_RES_ID = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TITLES_RES_ID";

	protected static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	protected static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	protected static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras strings - LOAD action
	
	protected static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	protected static final String EXTRA_PLAYLIST_ID = 
		"com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences strings

	private static final String PREFERENCES = 
		"com.tordenor.djsnakemagentariddimsong.Audio314571.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	// Member variables
	
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	public Audio314571_PlaylistManager() 
	{
		super("Audio314571_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * commit() writes synchronously, so a status read through getStatus() from another component
	 * right after this call already sees the new value. Callers must set the status before
	 * broadcastError(), which copies this field into the broadcast.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, 
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFERENCES, 
				Context.MODE_PRIVATE);
			
		// The stored value must be the name of a PlaylistStatus constant, since valueOf throws on
		// any other string.
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			retValue = 
				PlaylistStatus.valueOf(prefs.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
			
		return retValue;
	}
	
	/**
	 * EXPANDING counts as loading and, in isSaving, also as saving, because an expansion can end
	 * in a save.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus s = getStatus (context);
		
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus s = getStatus (context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{	
		super.onCreate();
	}
	
	/**
	 * A loader that is writing (status SAVING) is left alone so a save in progress is not cut
	 * short; a pending or running load is cancelled, and so is any expansion.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
	            
		super.onDestroy();
	}
	

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes queued
	 * intents one at a time on a worker thread. A CANCEL handled only in onHandleIntent would wait
	 * until the running job finished, so the flags are set here, and the fields they touch are
	 * volatile so the worker thread sees them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
			if (ACTION_CANCEL.equals(intent.getAction())) 
			{
				cancelled = true;
								
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
	    }
	    		
	    return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus (PlaylistStatus.LOADING);
				
		    	// EXTRA - filename of playlist
				
				final String FILENAME = 
						intent.getStringExtra(EXTRA_FILENAME);
				
		    	// EXTRA - max age of playlist file (in msecs, default one day)
				
				final long maxPlaylistAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				if (FILENAME == null || "".equals(FILENAME))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
				else
				{
			    	// Make the actual call to read the playlist from disk 
					
					Playlist newPlaylist = 
						loadPlaylist (FILENAME, maxPlaylistAge);
			    	
					// Cancellation is checked after the read returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || 
						(playlistFile != null && 
						playlistFile.isCancelled()) ||
						(expander != null &&
						expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
					else
					{
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, which the
						// broadcast carries in EXTRA_STATUS. If the loader reports an error
						// without throwing, the status is left at LOADING.
						if (newPlaylist != null)
						{
							// Notify anyone listening of the load
							
					 		if (newPlaylist != null)
					 		{
					 			Intent i = new Intent();
					 			i.setAction(BROADCAST_PLAYLIST_LOADED);
					 			i.addCategory(Intent.CATEGORY_DEFAULT);

					 			// The current playlist is replaced before the broadcast goes out,
					 			// so receivers calling getCurrentPlaylist() get the new one.
					 			setCurrentPlaylist (newPlaylist);

					 			i.putExtra(EXTRA_FILENAME, FILENAME);
					 			
					 			sendBroadcast(i);
					 		}
						}
						else
						{
							// Notify anyone listening of the failed load
							
							Intent i = new Intent();
				 			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				 			i.addCategory(Intent.CATEGORY_DEFAULT);
				 			
				 			i.putExtra(EXTRA_STATUS, status.name());
				 			i.putExtra(EXTRA_FILENAME, FILENAME);

				 			sendBroadcast(i);
						}
					}
				}
		    }
			else if (ACTION_EXPAND.equals(action))
			{				
				setStatus (PlaylistStatus.EXPANDING);

				// Get the current playlist. Playlist Manager
				// operates on the "current playlist"
				// (i.e. the playlist that was last loaded)
				
				Playlist thisPlaylist = getCurrentPlaylist();

				if (thisPlaylist != null)
				{
					// To be used in case of cancellation
					
					String idBeingExpanded = thisPlaylist.id;
					
			    	// EXTRA - id of string[] resource of files
					
					final int FILES_RES_ID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					// EXTRA - id of string[] resource of titles
					
					final int TITLES_RES_ID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			    	// EXTRA - id of string[] resource of descriptions
					
					final int DESCRIPTIONS_RES_ID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

			    	// EXTRA - id of string[] resource of track types
					
					final int TRACK_TYPES_RES_ID = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// EXTRA - if specified, reference to file
					// in which to save expanded playlist
					
					final String SAVE_FILENAME = 
							intent.getStringExtra(EXTRA_FILENAME);

			    	// EXTRA - if true, then expanded playlist
			    	// will be saved
					
					final boolean SAVE_AFTER_EXPANDING = 
							! "".equals(SAVE_FILENAME) &&								
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// Perform the expansion
					
					if (cancelled)
					{
						// The service was cancelled before the 
						// expansion started. We will not perform 
						// the expansion, and instead take the 
						// cancellation path.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
					}
					else 
					{
						if (thisPlaylist != null)
						{
							Resources resources = getResources();
							
							if (resources != null)
							{
								expander = new 
									Playlist.PlaylistBuilder(
										thisPlaylist.id,
										thisPlaylist.title);
								
								if (expander != null)
								{
									final String[] FILES = 
										resources.getStringArray(FILES_RES_ID);

									final String[] TITLES = 
										resources.getStringArray(TITLES_RES_ID);
										
									final String[] DESCRIPTIONS = 
										resources.getStringArray(DESCRIPTIONS_RES_ID);
									
									final String[] TRACK_TYPES = 
										resources.getStringArray(TRACK_TYPES_RES_ID);

									// The expanded playlist keeps the id, name and metadata of its
									// source; only the tracks come from the resources.
									Playlist.PlaylistBuilder builder = expander;
									
									builder.type = thisPlaylist.type;
									builder.category = thisPlaylist.category;
									builder.description = thisPlaylist.description;
									builder.tag = thisPlaylist.tag;
										
									newPlaylist = builder.addTracks(
										FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
								}
							}
						}
					}

					// If the expansion was cancelled midway 
					// (through an ACTION_CANCEL intent), a
					// cancellation error is broadcast instead
					
					
					if ((expander != null && expander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, idBeingExpanded);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
					 		// Notify anyone listening of the expansion
							
					 		if (newPlaylist != null)
					 		{
					 			Intent i = new Intent();
					 			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					 			i.addCategory(Intent.CATEGORY_DEFAULT);

					 			// Set before the broadcast for the same reason as after a load;
					 			// the save that follows uses newPlaylist directly.
					 			setCurrentPlaylist (newPlaylist);

					 			i.putExtra(EXTRA_PLAYLIST_ID, 
					 				  	newPlaylist.id);
					 			
					 			sendBroadcast(i);
					 		}
					 		
					 		if (SAVE_AFTER_EXPANDING)
							{
								savePlaylist (newPlaylist, SAVE_FILENAME);
							}
						}
						else if (!cancelled)
						{
							// We are broadcasting an error because 
							// of a failed expansion

							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, idBeingExpanded);
						}
					}
				}
				else
				{
					// We are broadcasting an error because 
					// of a caller error (sending EXPAND
					// without previously LOADing a playlist)
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus (PlaylistStatus.SAVING);
						
				// EXTRA - name of file on disk into which to 
				// fully serialize the Playlist
						
				final String SAVE_FILENAME = 
						intent.getStringExtra(EXTRA_FILENAME);
				
				// With no playlist loaded, this ends in ERROR_SAVING.
				savePlaylist (getCurrentPlaylist(), SAVE_FILENAME);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancellation is
				// handled in onStartCommand().
			}
	    }
	}

	private Playlist loadPlaylist (String FILENAME, long maxPlaylistAge)
	{
		/*
		 * Loads the playlist from the specified file, 
		 * only if its age is not greater than specified.
		 * The age check is skipped if "maxPlaylistAge" is 
		 * not greater than zero.
		 */
		
		Playlist retValue = null;
		
		// Stored in the field so onStartCommand() and onDestroy() can cancel the read from the
		// main thread.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{				
				long currentTime = System.currentTimeMillis();
				
				playlistFile.load(this, FILENAME);
				
				if (!playlistFile.isCancelled() &&
					!playlistFile.isFailed())
				{
					long playlistAgeInMillisecs = 
						currentTime - playlistFile.timestamp;
					
					// Age is measured from the moment before open(). A negative age (file created
					// after that moment) also counts as stale. Example: with a maximum of 86400000
					// (24 * 60 * 60 * 1000), a file created 90000000 ms earlier is STALE and null
					// is returned.
					if (maxPlaylistAge > 0 && 
						(	playlistAgeInMillisecs < 0 ||
							playlistAgeInMillisecs > maxPlaylistAge
						)
					   )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Either the playlist file is not 
						// old enough, or we don't support 
						// checking for the playlist's age
						
						retValue = playlistFile.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				retValue = null;
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retValue;
	}
	
	private void savePlaylist(Playlist p, String file)
	{
		boolean abortedEarly = false;
		
		// A null playlist (nothing loaded yet), a null file name or an empty file name ends in
		// ERROR_SAVING plus an ERROR broadcast.
		if (p == null || 
			file == null || 
			"".equals(file))
		{
			abortedEarly = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field with a loader that writes p, which onDestroy() leaves running
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(p);
			
			if (playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					// SAVED is set and PLAYLIST_SAVED sent only if save() returns without an
					// IOException.
					playlistFile.save(this, file);
			
					// Notify anyone listening of the save
					
					setStatus (PlaylistStatus.SAVED);
					
			 		Intent i = new Intent();
		 			i.setAction(BROADCAST_PLAYLIST_SAVED);
		 			i.addCategory(Intent.CATEGORY_DEFAULT);
		 			i.putExtra(EXTRA_FILENAME, file);
		 			sendBroadcast(i);
				}
				catch (IOException e)
				{
					abortedEarly = true;
					e.printStackTrace();
				}
			}
		}
		
		if (abortedEarly)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError (file, null);
		}
	}
	
	/**
	 * Either extra is added only when it is not null; EXTRA_STATUS is always present.
	 */
	private void broadcastError (String filenameBeingLoaded, 
								 String playlistIdBeingExpanded)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filenameBeingLoaded != null)
		{
			i.putExtra(EXTRA_FILENAME, filenameBeingLoaded);
		}

		if (playlistIdBeingExpanded != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistIdBeingExpanded);
		}

		sendBroadcast(i);
	}
}
