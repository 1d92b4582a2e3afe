/*
 * Loads, expands and saves a single playlist shared through a static field, working on the
 * IntentService's worker thread one intent at a time. A LOAD intent reads a file through a
 * PlaylistLoader and publishes the result only when it is not too old. An EXPAND intent builds a
 * new playlist from the current one plus four resource string arrays, and can save it afterwards.
 * A SAVE intent writes the current playlist. Each step stores a status name in SharedPreferences,
 * so the static getters can query it without a service instance, and reports its outcome by
 * broadcast. CANCEL is caught in onStartCommand on the main thread, where it flags the active
 * loader or builder. EXPAND and SAVE need a playlist that was set earlier by LOAD or
 * setCurrentPlaylist.
 */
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

public class Audio314546_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers. It is replaced only by a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. It holds the loader from the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status, read when building broadcasts; setStatus keeps the
     * persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only CANCEL sets it, and it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio314546_PlaylistManager ()
    {
        // The name is used for the IntentService worker thread.
        super("Audio314546_PlaylistManager");
    }

    static Playlist getCurrentPlaylist ()
    {
        return playlist;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy ()
    {
        // An active load is cancelled, but a loader that is being used to save is left running, so
        // a write in progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename reports ERROR_LOADING with no load attempt.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist result = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (result != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new list.
                            playlist = result;
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so a concurrent setCurrentPlaylist cannot change the
                // base list partway through.
                final Playlist baseList = playlist;
                if (baseList != null)
                {
                    final String playlistId = baseList.id;
                    // A missing extra leaves the id at 0, which is not a valid resource id, so the
                    // matching getStringArray call would throw.
                    final int filesId = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descripsId = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expanded;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        expanded = null;
                    }
                    else
                    {
                        if (baseList != null)
                        {
                            final Resources res = getResources();
                            if (res != null)
                            {
                                // The builder is kept in the field so a CANCEL arriving on the
                                // main thread can reach it while the tracks are being added.
                                expander = new Playlist.PlaylistBuilder(baseList.id, baseList.title);
                                if (expander != null)
                                {
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descripsId);
                                    final String[] types = res.getStringArray(typesId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    // The expanded list takes its metadata from the base list;
                                    // only the tracks come from the resource arrays.
                                    builder.author = baseList.author;
                                    builder.source = baseList.source;
                                    builder.url = baseList.url;
                                    builder.type = baseList.type;
                                    expanded = builder.addTracks(files, titles, descriptions, types)
                                                      .build();
                                }
                                else
                                {
                                    expanded = null;
                                }
                            }
                            else
                            {
                                expanded = null;
                            }
                        }
                        else
                        {
                            expanded = null;
                        }
                    }
                    // A cancelled builder takes priority over whatever build returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expanded;
                                broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(broadcast);
                            }
                            // The save happens after the expansion broadcast and sets its own
                            // SAVING, SAVED or ERROR status.
                            if (saveAfter)
                            {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else if (!cancelled)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds at this moment; a null list reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if ("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.action.CANCEL".equals(action))
            {
                /* handled in onStartCommand() */
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent, because a queued intent would
            // only run after the current work finished. It is still passed to super and later
            // reaches onHandleIntent as a no-op.
            if ("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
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

    /**
     * Replaces the loader field with a new one that wraps the list. onDestroy relies on the SAVING
     * status to leave that loader alone.
     */
    private void savePlaylist (Playlist list, String filename)
    {
        if (list == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null)
            {
                try
                {
                    // On success the status becomes SAVED and the filename is broadcast. Only an
                    // IOException is turned into ERROR_SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed.
     */
    private Playlist loadPlaylist (String filename, long maxPlaylistAge)
    {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                final long time = System.currentTimeMillis();
                loader.load(this, filename);
                // For a cancelled or failed loader, nothing is read and status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long age = time - loader.timestamp;
                    // A non-positive maxPlaylistAge turns off the age check. A timestamp in the
                    // future also counts as stale. For example, with a max age of 86,400,000 ms
                    // and a timestamp 172,800,000 ms old, the age exceeds the limit and the result
                    // is STALE.
                    if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        ret = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Writes the in-memory and persisted status together. commit() writes synchronously, so
     * getStatus from another component sees the new value as soon as this returns.
     */
    private void setStatus (PlaylistStatus s)
    {
        status = s;
        final SharedPreferences prefs = getSharedPreferences("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager",
                                                             Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, not a live service, so they return the last stored
     * value even after the service has stopped.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.tordenor.djsnakemagentariddimsong.Audio314546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist directly, without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist (Playlist list)
    {
        playlist = list;
    }
}
