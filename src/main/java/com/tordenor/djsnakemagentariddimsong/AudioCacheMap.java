/*
 * Keeps cache records in memory, one CacheItem per uri, updated through the CacheLoadTask setters
 * and convertible to and from JSON. The private item() creates a record on first write, while
 * getItem and the getters fall back to CacheItem.empty(), so reads never add entries. Only
 * setState notifies the listener. The parcel form and the file form both go through
 * toJson/fromJson.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records in memory, keyed by track uri. Files go in the app's folder on shared
 * storage, named after their uri.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
  /**
   * Used only for setState notifications; while it is null, changes go unreported.
   */
  private CacheListener listener;

  /**
   * Get-or-create, used by every setter and by fromJson, so writing to an unknown uri adds a fresh
   * CacheItem.
   */
  private CacheItem item(final String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  @Override
  public CacheItem getItem(final String key) {
    final CacheItem item = items.get(key);
    // A missing uri reads as CacheItem.empty(), so getState and getPath need no null check.
    return (item != null) ? item : CacheItem.empty();
  }

  @Override
  public String getCacheDirPath() {
    // createPath builds its names inside this folder, and AudioService calls createPath on a new
    // map to look for a downloaded file.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.tordenor.djsnakemagentariddimsong/cache/audio").getPath();
  }

  @Override
  public void setListener(final CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public void setProgress(final String key, final int progress) {
    item(key).progress = progress;
  }

  @Override
  public void setProgressAndState(final String key, final int progress,
                                  final CacheItem.CacheState state) {
    // Progress is stored first, so it is already current when setState notifies the listener.
    setProgress(key, progress);
    setState(key, state);
  }

  @Override
  public void setState(final String key, final CacheItem.CacheState state) {
    final CacheItem item = item(key);
    // Setting the state it already has notifies no one.
    if (item.state != state) {
      item.state = state;
      if (listener != null) {
        listener.onStatusChanged(key, state);
      }
    }
  }

  @Override
  public void setPath(final String key, final String path) {
    item(key).path = path;
  }

  @Override
  public void setDownloaded(final String key, final boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  @Override
  public boolean hasItem(final String key) {
    return items.containsKey(key);
  }

  @Override
  public boolean isCached(final String key) {
    // A record that exists but is not yet marked downloaded counts as not cached.
    return hasItem(key) && items.get(key).downloaded;
  }

  @Override
  public CacheItem.CacheState getState(final String key) {
    return getItem(key).state;
  }

  @Override
  public String getPath(final String key) {
    return getItem(key).path;
  }

  @Override
  public String getAlias(final String path) {
    // Reverse lookup by a linear scan over all records. The first uri whose path matches wins, and
    // no match gives an empty string.
    for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (entry.getValue().path.equals(path)) {
        return entry.getKey();
      }
    }
    return "";
  }

  /**
   * The uri's last segment, made safe for a file name, after the uri's hash.
   */
  @Override
  public String createPath(final String key) {
    String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getCacheDirPath(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      // Each record becomes an object keyed by uri, holding downloaded, state (the enum name),
      // path and progress.
      json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
          .put("state", item.state.name()).put("path", item.path).put("progress", item.progress));
    }
    return json;
  }

  static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
    final AudioCacheMap map = new AudioCacheMap();
    final Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      final JSONObject record = json.getJSONObject(key);
      final CacheItem item = map.item(key);
      item.downloaded = record.getBoolean("downloaded");
      // valueOf expects the exact enum name that toJson writes.
      item.state = CacheItem.CacheState.valueOf(record.getString("state"));
      item.path = record.getString("path");
      item.progress = record.getInt("progress");
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    try {
      // The whole map travels as one JSON string, so the parcel form matches the saved file.
      out.writeString(toJson().toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(final Parcel in) {
      try {
        return fromJson(new JSONObject(in.readString()));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(final int size) {
      return new AudioCacheMap[size];
    }
  };
}
