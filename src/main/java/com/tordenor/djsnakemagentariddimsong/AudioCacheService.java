/*
 * Keeps an in-memory cache of audio entries keyed by source URI, and coordinates the background
 * services that download those files and that save or load the cache to disk. Requests arrive
 * either as start intents in onStartCommand or as direct calls on the bound instance. Each request
 * is delegated to the cache object, and long work is handed to another service through intent
 * extras. Results come back as broadcasts to three inner receivers registered in onCreate, which
 * update entry state and rebroadcast under this service's own actions. The loading, saving and
 * pending-name fields form a small state machine: queueLoad first saves the file that is loaded,
 * and the saver's reply starts the queued load.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.tordenor.djsnakemagentariddimsong.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoadTask by forwarding each read and write to the cache field. Every forwarding
 * method falls back to a default when cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
    /**
     * Current cache object. A finished load replaces it wholesale, onDestroy sets it to null, and
     * saveCache casts it to AudioCacheMap to send it as a parcelable.
     */
    private CacheLoadTask cache;
    /**
     * External observer, called after each state change has been broadcast.
     */
    private CacheListener listener;
    /**
     * Set true when a loader service is started and false when that loader reports LOADED,
     * CANCELLED or ERROR.
     */
    private boolean loading;
    /**
     * File name of the load in flight, or empty when there is none. Loader broadcasts are acted on
     * only when their FILENAME matches it, and loadCache will not start a second load for the same
     * name.
     */
    private String loadingName;
    /**
     * A load requested by queueLoad that waits for the current file to be saved. An empty string
     * means no load is waiting.
     */
    private String pendingLoadName;
    /**
     * File name of the save in flight. Saver broadcasts are matched against it, and saveCache
     * skips a second request for the same name while it is set.
     */
    private String pendingSaveName;
    private boolean saving;
    /**
     * Name of the file whose contents are held in cache. It is empty until the first successful
     * load, and onDestroy saves back to it.
     */
    private String loadedFileName;
    /**
     * Receivers are null while unregistered; onCreate registers one only when its field is null
     * and onDestroy unregisters it and nulls the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler;

    /**
     * RECEIVER_NOT_EXPORTED only exists from TIRAMISU on and limits delivery to broadcasts from
     * this app; older versions use the two-argument call, which takes no export flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole cache as a parcelable extra, with the target file name, to the saver
     * service. A null or empty name, or a null cache, does nothing. A request for the name already
     * in pendingSaveName is dropped, so repeated requests during one save collapse into a single
     * save. A different name replaces pendingSaveName, and after that only broadcasts for the
     * newer name are handled.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(pendingSaveName)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME", fileName);
                    // Set before the service starts so the saver's reply can be matched by
                    // AudioCacheSaverReceiver.
                    pendingSaveName = fileName;
                    saving = true;
                    startService(intent);
                }
            }
        }
    }

    /**
     * pendingLoadName and loadedFileName start empty, not null, so the equality and length checks
     * in queueLoad have a value to test. The fresh map lets queries be answered before any file is
     * loaded.
     */
    public AudioCacheService() {
        pendingLoadName = "";
        loadedFileName = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * Returns CacheItem.empty() instead of delegating once cache has been cleared.
     */
    @Override
    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * An empty string stands for no directory once cache has been cleared.
     */
    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    /**
     * Only one external listener is kept; a new call replaces the previous one, and null removes
     * it.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters, this write is dropped without error once cache is null.
     */
    @Override
    public final void setProgress(final String key, final int prog) {
        if (cache != null) {
            cache.setProgress(key, prog);
        }
    }

    @Override
    public final void setProgressAndState(final String key, final int prog, final CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(key, prog, state);
        }
    }

    @Override
    public final void setState(final String key, final CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setPath(final String key, final String path) {
        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setDownloaded(final String key, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the request was served by either path below, and false when cache is null,
     * key is null or empty, or storage is unavailable. If a cached entry's file has vanished, the
     * reuse branch is skipped and the file is downloaded again to a newly created path.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean play) {
        if (cache != null) {
            if (key != null) {
                if (key.length() > 0) {
                    // A cached file that still exists is reused instead of downloaded again
                    if (!overwrite && cache.isCached(key)) {
                        final String path = cache.getPath(key);
                        final File file = new File(path);
                        if (file.exists()) {
                            // The entry is marked READY and ALREADY_IN_CACHE carries the URI, the
                            // path and the autoplay flag, so a listener can start playback with no
                            // network request.
                            cache.setState(key, CacheState.READY);
                            final Intent intent = new Intent();
                            intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", key);
                            intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH", path);
                            intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", play);
                            sendBroadcast(intent);
                            return true;
                        }
                    }
                    // When storage is unavailable the entry's state is not touched and false is
                    // returned.
                    if (CachePreferences.isStorageAvailable()) {
                        // QUEUED is set before the downloader starts. The entry becomes
                        // DOWNLOADING only when the downloader broadcasts that state, and
                        // cancelDownload acts only on DOWNLOADING entries.
                        cache.setState(key, CacheState.QUEUED);
                        // mkdirs returns false when the directory already exists; the result is
                        // not needed here.
                        new File(cache.getCacheDirPath()).mkdirs();
                        final String path = cache.createPath(key);
                        cache.setPath(key, path);
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", key);
                        // The target path is read back from the cache, so the downloader writes to
                        // exactly the path stored for the entry.
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH", cache.getPath(key));
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", play);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.OVERWRITE", false);
                        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.tordenor.djsnakemagentariddimsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean hasItem(final String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final CacheState getState(final String key) {
        if (cache != null) {
            return cache.getState(key);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getPath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getAlias(final String path) {
        if (cache != null) {
            return cache.getAlias(path);
        }
        return "";
    }

    @Override
    public final String createPath(final String key) {
        if (cache != null) {
            return cache.createPath(key);
        }
        return "";
    }

    /**
     * Starts the loader service for fileName. It does nothing for a null or empty name, a null
     * cache, or a name that is already loading. Only the name is sent; the loaded map comes back
     * in the LOADED broadcast. It does not wait for a save in progress, since only queueLoad
     * defers loads. Clearing pendingLoadName when this call fulfils it stops the saver receiver
     * from starting the same load a second time.
     */
    final void loadCache(final String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cache != null) {
                    if (!fileName.equals(loadingName)) {
                        final Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME", fileName);
                        loadingName = fileName;
                        loading = true;
                        startService(intent);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                    }
                }
            }
        }
    }

    // A different cache file is loaded only after the current one has been saved
    public final void queueLoad(final String fileName) {
        // fileName must not be null, because length() is called on it; an empty name is ignored.
        if (fileName.length() > 0) {
            if (loadedFileName != null) {
                if (loadedFileName.length() != 0) {
                    // Example: with "a.dat" loaded, queueLoad("b.dat") stores "b.dat" as pending
                    // and saves "a.dat"; the SAVED reply for "a.dat" then calls
                    // loadCache("b.dat"). Calling queueLoad("a.dat") instead clears any pending
                    // load, because that file is already in memory.
                    if (!fileName.equals(loadedFileName)) {
                        pendingLoadName = fileName;
                        // If loadedFileName is already being saved, saveCache ignores the call, and
                        // the pending load waits for that earlier save to finish.
                        saveCache(loadedFileName);
                    } else {
                        pendingLoadName = "";
                    }
                } else {
                    // With no file loaded yet there is nothing to save, so the load starts at
                    // once.
                    loadCache(fileName);
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Only an entry in the DOWNLOADING state gets a CANCEL intent; QUEUED entries and entries in
     * every other state are left as they are. The entry becomes CANCELLED later, when
     * FileDownloaderReceiver receives the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    final CacheState state = cache.getState(fromUri);
                    if (state != CacheState.QUEUED) {
                        if (state == CacheState.DOWNLOADING) {
                            // The cancel goes to the same FileDownloader service, with the URI so
                            // the transfer can be identified.
                            final Intent intent = new Intent("com.tordenor.djsnakemagentariddimsong.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true once the entry is known to be cached and storage is available, whatever happens
     * to the file after that. The result of an actual deletion arrives later as a DELETED or ERROR
     * broadcast. When the file no longer exists, only the entry's flags are reset and nothing is
     * broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null) {
            return false;
        }
        if (uri != null) {
            if (uri.length() > 0) {
                if (CachePreferences.isStorageAvailable()) {
                    if (cache.isCached(uri)) {
                        final String path = cache.getPath(uri);
                        if (path != null) {
                            if (path.length() > 0) {
                                if (new File(path).exists()) {
                                    // The callback uses this service's setDownloaded and setState,
                                    // which check cache for null. A callback that runs after
                                    // onDestroy therefore changes no state.
                                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public final void onDeleteFinished(final boolean success) {
                                            if (success) {
                                                setDownloaded(uri, false);
                                                // The entry stays in the cache as READY with
                                                // downloaded false, so a later download() call
                                                // fetches it again.
                                                setState(uri, CacheState.READY);
                                                final Intent intent = new Intent();
                                                intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.DELETED");
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", uri);
                                                intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH", path);
                                                sendBroadcast(intent);
                                            } else {
                                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                } else {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheState.READY);
                                }
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The status is sent as the enum's name string; a receiver can turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(final String fileName, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.STATUS", status.name());
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    final void broadcastError(final String fileName, final String error) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra. It is used for loader and saver
     * failures and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, whereas the status and error broadcasts put the name under FILE.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder that holds this instance, so bound clients call
     * download, queueLoad and the other methods directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Replaces a null or EMPTY cache with a new map and installs a listener that broadcasts every
     * state change before forwarding it. Each receiver is created and registered only when its
     * field is null. Registering the saver and loader receivers also resets their in-flight
     * fields, so no stale name blocks a new request for the same file.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String fileName, final CacheState status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first and the in-flight fields cleared. Because pendingSaveName
     * is now empty, saveCache(loadedFileName) starts a save even if one for that name was already
     * running. cache is still set at that call, so its current contents go to the saver. No save
     * starts when nothing was loaded. The saver's reply goes unhandled because its receiver is
     * gone. After cache is nulled, every forwarding method returns its default.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingName = "";
        }
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * The intent and its action must not be null, because equals is called on the action.
     * SAVE_CACHE and LOAD_CACHE fall back to a fixed cache file name when FILENAME is missing or
     * empty. SET_ITEM is accepted and ignored. DOWNLOAD and DELETE read FROM_URI, and their
     * boolean results are dropped because the outcome is broadcast. Unknown actions fall through
     * to the same return value.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.START")) {
            // START_NOT_STICKY: if the process is killed, the service is not recreated until
            // another start request arrives.
            return START_NOT_STICKY;
        }
        if (action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.tordenor.djsnakemagentariddimsong_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.tordenor.djsnakemagentariddimsong_cache.dat";
            }
            // LOAD_CACHE calls loadCache directly instead of queueLoad, so the file loaded now is
            // not saved first.
            loadCache(fileName);
        } else if (!action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.DOWNLOAD")) {
                final String fromUri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.tordenor.djsnakemagentariddimsong.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", false);
                this.download(fromUri, overwrite, autoplay);
            } else if (action.equals("com.tordenor.djsnakemagentariddimsong.AudioCache.action.DELETE")) {
                final String uri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                this.deleteCachedFile(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Acts only on broadcasts whose FILENAME equals loadingName, so replies for a load that was
     * replaced or never started are ignored. CANCELLED and ERROR only end the load in flight, and
     * the previous cache stays in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingName)) {
                        // The received map replaces cache outright; changes made since the last
                        // save of the previous file are kept only if queueLoad saved it first.
                        loadedFileName = fileName;
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.tordenor.djsnakemagentariddimsong.extra.AUDIO_CACHE");
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Puts the same listener that onCreate installs onto the new object, so
                        // its state changes are also broadcast and forwarded.
                        cache.setListener(new CacheListener() {
                            @Override
                            public final void onStatusChanged(final String fileName, final CacheState status) {
                                broadcastStatus(fileName, status);
                                if (listener != null) {
                                    listener.onStatusChanged(fileName, status);
                                }
                            }
                        });
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                        loading = false;
                        loadingName = "";
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingName)) {
                        broadcastCancelled(fileName);
                        loading = false;
                        loadingName = "";
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingName)) {
                        // The loader's error is rebroadcast without a file name or message.
                        broadcastError();
                        loading = false;
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches FILENAME against pendingSaveName. On SAVED, CANCELLED and ERROR alike, it ends the
     * save and then starts any pending load, so a load queued by queueLoad goes ahead whether or
     * not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(pendingSaveName)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                        saving = false;
                        pendingSaveName = "";
                        if (pendingLoadName != null) {
                            if (pendingLoadName.length() > 0) {
                                // loadCache clears pendingLoadName itself when it starts the load;
                                // clearing it here also drops the request when loadCache refuses
                                // it, for example because that name is already loading.
                                loadCache(pendingLoadName);
                                pendingLoadName = "";
                            }
                        }
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(pendingSaveName)) {
                        broadcastCancelled(fileName);
                        saving = false;
                        pendingSaveName = "";
                        if (pendingLoadName != null) {
                            if (pendingLoadName.length() > 0) {
                                loadCache(pendingLoadName);
                                pendingLoadName = "";
                            }
                        }
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(pendingSaveName)) {
                        broadcastError();
                        saving = false;
                        pendingSaveName = "";
                        if (pendingLoadName != null) {
                            if (pendingLoadName.length() > 0) {
                                loadCache(pendingLoadName);
                                pendingLoadName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into entry state changes and AudioCache broadcasts. URIs the
     * current cache does not hold are ignored, for example after another cache file replaced it
     * during a download. cache is used without a null check because onDestroy unregisters this
     * receiver before it sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (cache.hasItem(fromUri)) {
                            final String toPath = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH");
                            cache.setState(fromUri, CacheState.DOWNLOADING);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.DOWNLOADING");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", fromUri);
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH", toPath);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
            if ("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (cache.hasItem(fromUri)) {
                            final String toPath = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH");
                            // The downloaded flag is set before the state, so it is already true
                            // when the state change reaches the listener.
                            cache.setDownloaded(fromUri, true);
                            cache.setState(fromUri, CacheState.DOWNLOADED);
                            final boolean autoPlay = intent.getBooleanExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", false);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.DOWNLOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI", fromUri);
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.TO_PATH", toPath);
                            broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.AUTOPLAY", autoPlay);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (cache.hasItem(fromUri)) {
                            cache.setState(fromUri, CacheState.CANCELLED);
                        }
                    }
                }
            } else if ("com.tordenor.djsnakemagentariddimsong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (cache.hasItem(fromUri)) {
                            cache.setState(fromUri, CacheState.ERROR);
                            final String errorMessage = intent.getStringExtra("com.tordenor.djsnakemagentariddimsong.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                if (errorMessage.length() > 0) {
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction("com.tordenor.djsnakemagentariddimsong.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.ERROR_MESSAGE", errorMessage);
                                    broadcast.putExtra("com.tordenor.djsnakemagentariddimsong.extra.FILE", fromUri);
                                    sendBroadcast(broadcast);
                                    return;
                                }
                            }
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
