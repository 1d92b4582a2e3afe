/*
 * Models one screen's track list for the player, and builds, compares and saves such lists. A
 * Playlist keeps a fixed item list, a current index (-1 only when empty) and an order array that
 * next and previous walk only under SHUFFLE; the repeat mode decides what happens past either end.
 * PlaylistBuilder turns resource arrays into AudioItems, expanding remote .m3u and .pls files over
 * HTTP, and build copies its fields into a new Playlist, shuffling when asked. PlaylistLoader
 * saves a Playlist as JSON in app-private storage and, after load, rebuilds one with toPlaylist;
 * contentEquals caches a signature per round set by prepareComparison.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and the play order and repeat mode that the
 * player follows.
 */
public class Playlist {

  public enum PlayOrder { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistSource { AUTOMATIC }

  /**
   * MANUAL is a next or previous request; COMPLETED is the end of the current track, where
   * ONE_TRACK repeats it.
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /**
   * This round counter is shared by all playlists; each playlist rebuilds its cached signature
   * when its signatureRound falls behind it.
   */
  private static int comparisonRound;

  public String id;
  public String title;
  public String description;
  public String coverArt;
  public String category;
  public String options;
  public String author;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public String url;
  public String type;
  public String tag;
  public String audioFolder;
  public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  public String managerClassName;

  /**
   * Playlist never adds or removes items, which keeps order.length equal to size().
   */
  private final List<AudioItem> items;
  /** Item indexes in shuffled order; next and previous follow it only under SHUFFLE. */
  private int[] order;
  private int currentIndex;
  private String signature;
  private int signatureRound = -1;

  Playlist(final List<AudioItem> items) {
    this.items = items;
    // Starts as the identity order 0, 1, 2, ..., which stays until shuffle or a loaded order
    // replaces it.
    order = new int[items.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // -1 marks an empty playlist; index lookups go through isValidIndex, so getCurrentItem then
    // returns null.
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(final int index) {
    // An out-of-range index is ignored and the current track stays.
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public boolean isCurrentIndex(final int index) {
    return isValidIndex(index) && (index == currentIndex);
  }

  public boolean isValidIndex(final int index) {
    return (index >= 0) && (index < items.size());
  }

  public String getUri(final int index) {
    final AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  public int indexOf(final AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (AudioItem.areSame(items.get(i), item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(final String uri) {
    for (int i = 0; i < items.size(); i++) {
      final String itemUri = items.get(i).uri;
      // The first match wins; a null uri argument matches nothing, since null item uris are
      // skipped and equals(null) is false.
      if ((itemUri != null) && itemUri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public boolean isSamePlaylist(final Playlist other) {
    // Compares ids only; two playlists with null ids are never the same.
    return (other != null) && (id != null) && id.equals(other.id);
  }

  /**
   * Starts a new round of contentEquals calls: each playlist's track signature is worked out
   * again once, since tracks may have changed since the last round.
   */
  static void prepareComparison() {
    comparisonRound++;
  }

  /**
   * True for a playlist with the same tracks in the same order.
   */
  public boolean contentEquals(final Object other) {
    return (other instanceof Playlist) && getSignature().equals(((Playlist) other).getSignature());
  }

  private String getSignature() {
    // Rebuilt when missing or from an older round, so within one round each playlist builds its
    // string at most once, however many comparisons it takes part in.
    if ((signature == null) || (signatureRound != comparisonRound)) {
      final StringBuilder builder = new StringBuilder();
      for (final AudioItem item : items) {
        // Writes one line per track of type, uri and title joined by '|', so two lists match only
        // with the same tracks in the same order; play order and repeat mode don't count.
        builder.append(item.type).append('|').append(item.uri).append('|').append(item.title)
            .append('\n');
      }
      signature = builder.toString();
      signatureRound = comparisonRound;
    }
    return signature;
  }

  public boolean hasSameOrder(final Playlist other) {
    // Compares the raw order arrays even when playOrder is SEQUENTIAL.
    return (other != null) && Arrays.equals(order, other.order);
  }

  /**
   * Draws a new random play order.
   */
  public void shuffle() {
    final List<Integer> indexes = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      indexes.add(i);
    }
    // Each call draws an independent order; currentIndex is not moved.
    Collections.shuffle(indexes);
    for (int i = 0; i < order.length; i++) {
      order[i] = indexes.get(i);
    }
  }

  /**
   * Moves to the next track in play order and returns its index, or -1 when there is none (the
   * current track stays). At the end of the order ALL_TRACKS wraps around; at a track's end
   * ONE_TRACK stays on it.
   */
  public int next(final AdvanceReason reason) {
    if (items.isEmpty()) {
      return -1;
    }
    // ONE_TRACK repeats only when a track ends; a MANUAL next still moves on.
    if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) &&
        isValidIndex(currentIndex)) {
      return currentIndex;
    }
    // Example: order [2, 0, 1] under SHUFFLE with current 0 gives position 1 + 1 = 2, so the next
    // track is 1; from track 1 the position becomes 3 and runs past the end.
    int position = positionOf(currentIndex) + 1;
    if (position >= order.length) {
      // Past the end, only ALL_TRACKS wraps to position 0 (track 2 in that example); otherwise -1
      // is returned and currentIndex is left untouched.
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      position = 0;
    }
    currentIndex = itemAt(position);
    return currentIndex;
  }

  /**
   * Moves to the previous track in play order and returns its index, or -1 at the start unless
   * ALL_TRACKS wraps around to the last.
   */
  public int previous() {
    if (items.isEmpty()) {
      return -1;
    }
    // Example: SEQUENTIAL with 3 tracks and current 0 gives position -1, so ALL_TRACKS goes to
    // track 2 and other modes return -1.
    int position = positionOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      position = order.length - 1;
    }
    currentIndex = itemAt(position);
    return currentIndex;
  }

  private int itemAt(final int position) {
    // Maps a play-order position to an item index; under SEQUENTIAL the position is the index.
    return (playOrder == PlayOrder.SHUFFLE) ? order[position] : position;
  }

  /**
   * The inverse of itemAt, a linear search under SHUFFLE; an absent index gives -1, which next
   * turns into position 0.
   */
  private int positionOf(final int index) {
    if (playOrder != PlayOrder.SHUFFLE) {
      return index;
    }
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index) {
        return i;
      }
    }
    return -1;
  }

  /**
   * True when a track of the arrays is a remote playlist file (.m3u or .pls), whose entries only a
   * playlist manager's expansion can list.
   */
  static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
    final Resources resources = context.getResources();
    final String[] types = resources.getStringArray(typesResId);
    final String[] files = resources.getStringArray(filesResId);
    // Walks only as far as the shorter array, so a track needs both a type and a file to count.
    for (int i = 0; (i < types.length) && (i < files.length); i++) {
      if ((AudioItem.Type.parse(types[i]) == AudioItem.Type.REMOTE) && isPlaylistFile(files[i])) {
        return true;
      }
    }
    return false;
  }

  static boolean isPlaylistFile(final String uri) {
    // Lowercasing with Locale.US keeps the check independent of the device locale, and cutting at
    // '?' lets "list.M3U?id=1" count as "list.m3u".
    String path = uri.toLowerCase(Locale.US);
    final int query = path.indexOf('?');
    if (query >= 0) {
      path = path.substring(0, query);
    }
    return path.endsWith(".m3u") || path.endsWith(".pls");
  }

  /**
   * Builds a playlist from the track arrays. A remote playlist file among them is fetched and its
   * entries become tracks; one that can't be fetched is left out. Cancel is checked between
   * entries.
   */
  public static class PlaylistBuilder {
    private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

    public String id;
    public String title;
    public String description;
    public String coverArt;
    public String category;
    public String options;
    public String author;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String url;
    public String type;
    public String tag;
    public String audioFolder = "audio";
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String managerClassName;

    /**
     * Holds the tracks collected so far; build copies them, so later addTracks calls don't change
     * a built playlist.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * volatile so a cancel from another thread is seen by the loops that poll isCancelled.
     */
    private volatile State state = State.PENDING;

    public PlaylistBuilder(final Context context) {
    }

    public PlaylistBuilder(final String id, final String title) {
      this.id = id;
      this.title = title;
    }

    public PlaylistBuilder addTracks(final Context context, final int filesResId,
                                     final int titlesResId, final int descriptionsResId,
                                     final int typesResId) {
      final Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesResId),
          resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
          resources.getStringArray(typesResId));
    }

    public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                     final String[] descriptions, final String[] types) {
      // Only the first call moves PENDING to RUNNING; a CANCELLED builder stays cancelled, and its
      // loop adds nothing.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      for (int i = 0; (i < files.length) && !isCancelled(); i++) {
        // Shorter parallel arrays are padded: a missing title or description becomes "", and a
        // missing type is parsed from null.
        final String title = (i < titles.length) ? titles[i] : "";
        final String description = (i < descriptions.length) ? descriptions[i] : "";
        final AudioItem.Type trackType =
            AudioItem.Type.parse((i < types.length) ? types[i] : null);
        // A remote playlist file is replaced by its entries rather than added as a track.
        if ((trackType == AudioItem.Type.REMOTE) && isPlaylistFile(files[i])) {
          try {
            addEntries(files[i], title, description);
          } catch (IOException e) {
            e.printStackTrace();
          }
        } else {
          items.add(new AudioItem(files[i], title, description, trackType));
        }
      }
      return this;
    }

    /**
     * Reads the entries of an M3U or PLS file. A length of -1 marks a live stream in both
     * formats; an entry without a title takes the title of the playlist file's track.
     */
    private void addEntries(final String playlistUri, final String title,
                            final String description) throws IOException {
      final URL base = new URL(playlistUri);
      final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUri);
        }
        final BufferedReader reader =
            new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        // The format is chosen by ".pls" anywhere in the lowercased uri; anything else is read as
        // M3U.
        final boolean pls = playlistUri.toLowerCase(Locale.US).contains(".pls");
        final List<String[]> plsEntries = new ArrayList<String[]>();
        // Holds the EXTINF data that waits for the next location line.
        String entryTitle = null;
        boolean live = false;
        String line;
        while (((line = reader.readLine()) != null) && !isCancelled()) {
          line = line.trim();
          if (pls) {
            final int equals = line.indexOf('=');
            // Skips lines with no '=' or with an empty key, such as a "[playlist]" header.
            if (equals <= 0) {
              continue;
            }
            final String key = line.substring(0, equals).toLowerCase(Locale.US);
            final String value = line.substring(equals + 1).trim();
            for (final String field : new String[]{ "file", "title", "length" }) {
              // The suffix must be a positive number without leading zeros, so "file1" and
              // "title12" match but "numberofentries" and "file0" don't.
              if (key.startsWith(field) && key.substring(field.length()).matches("[1-9]\\d*")) {
                final int number = Integer.parseInt(key.substring(field.length()));
                // Example: "File3=a.mp3" as the first key grows the list to three slots and stores
                // a.mp3 in the file field of slot 2; slots left empty are skipped later.
                while (plsEntries.size() < number) {
                  plsEntries.add(new String[3]);
                }
                // The field index is 0 for file, 1 for title and 2 for length.
                plsEntries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] =
                    value;
              }
            }
          } else if (line.startsWith("#EXTINF:")) {
            final int comma = line.indexOf(',');
            // The characters after "#EXTINF:" up to the comma are the length: "#EXTINF:-1,Radio"
            // gives a live entry titled Radio, and "#EXTINF:245,Song" gives a normal track.
            live = line.substring(8, (comma >= 0) ? comma : line.length()).trim().equals("-1");
            entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
          } else if ((line.length() > 0) && !line.startsWith("#")) {
            addEntry(base, line, entryTitle, live, title, description);
            entryTitle = null;
            live = false;
          }
        }
        // PLS entries are added only after the whole file is read, in entry-number order, and this
        // loop runs even after a cancel.
        for (final String[] entry : plsEntries) {
          if ((entry[0] != null) && (entry[0].length() > 0)) {
            addEntry(base, entry[0], entry[1], "-1".equals(entry[2]), title, description);
          }
        }
        reader.close();
      } finally {
        connection.disconnect();
      }
    }

    /**
     * Relative locations resolve against the playlist's URL, so "song.mp3" in a file at
     * /dir/list.m3u becomes /dir/song.mp3 on the same host; a location that can't be resolved is
     * logged and skipped.
     */
    private void addEntry(final URL base, final String location, final String entryTitle,
                          final boolean live, final String title, final String description) {
      try {
        items.add(new AudioItem(new URL(base, location).toString(),
            ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : title, description,
            live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE));
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    public Playlist build() {
      final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
      playlist.id = id;
      playlist.title = title;
      playlist.description = description;
      playlist.coverArt = coverArt;
      playlist.category = category;
      playlist.options = options;
      playlist.author = author;
      playlist.source = source;
      playlist.url = url;
      playlist.type = type;
      playlist.tag = tag;
      playlist.audioFolder = audioFolder;
      playlist.playOrder = playOrder;
      playlist.repeatMode = repeatMode;
      playlist.managerClassName = managerClassName;
      // Only a SHUFFLE playlist gets a random order; others keep the identity order.
      if (playOrder == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
      // A cancelled build still returns the tracks gathered before the cancel, and isCancelled
      // stays true.
      if (state != State.CANCELLED) {
        state = State.FINISHED;
      }
      return playlist;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public void cancel() {
      state = State.CANCELLED;
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's files folder. timestamp is when the file was
   * saved.
   */
  public static class PlaylistLoader {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Public and volatile: no method sets CANCELLED, so a caller on another thread writes it here
     * to stop a load.
     */
    public volatile State state = State.PENDING;
    public long timestamp;
    private Playlist playlist;
    /**
     * Holds the parsed file that load keeps for toPlaylist.
     */
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for one that can't be read.
     */
    public void load(final Context context, final String name) throws IOException {
      // A cancel before the read skips it; a cancel after the read keeps FINISHED from being set,
      // though json is already parsed.
      if (isCancelled()) {
        return;
      }
      state = State.RUNNING;
      final FileInputStream input = context.openFileInput(name);
      try {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        final StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          text.append(line).append('\n');
        }
        json = new JSONObject(text.toString());
        // A file without a timestamp counts as unreadable: getLong throws, and the loader goes to
        // FAILED.
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException("Unreadable playlist " + name, e);
      } finally {
        input.close();
      }
      if (!isCancelled()) {
        state = State.FINISHED;
      }
    }

    public void save(final Context context, final String name) throws IOException {
      state = State.RUNNING;
      final Writer writer =
          new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
      try {
        // timestamp takes the save time before writing, so it matches the value stored in the
        // file.
        timestamp = System.currentTimeMillis();
        writer.write(toJson(playlist, timestamp).toString());
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException("Unwritable playlist " + name, e);
      } finally {
        writer.close();
      }
      state = State.FINISHED;
    }

    /**
     * Needs a completed load, since it reads the json that load kept; a missing required key or an
     * unknown enum name turns into FAILED and an IOException.
     */
    public Playlist toPlaylist(final Context context) throws IOException {
      try {
        final JSONArray tracks = json.getJSONArray("tracks");
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
          final JSONObject track = tracks.getJSONObject(i);
          // toJson's put with a null value stores nothing, and optString with a null default reads
          // such an absent key back as null.
          final AudioItem item = new AudioItem(track.optString("uri", null),
              track.optString("title", null), track.optString("description", null),
              AudioItem.Type.valueOf(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        final Playlist result = new Playlist(items);
        result.id = json.optString("id", null);
        result.title = json.optString("title", null);
        result.description = json.optString("description", null);
        result.coverArt = json.optString("coverArt", null);
        result.category = json.optString("category", null);
        result.options = json.optString("options", null);
        result.author = json.optString("author", null);
        result.source = PlaylistSource.valueOf(json.getString("source"));
        result.url = json.optString("url", null);
        result.type = json.optString("type", null);
        result.tag = json.optString("tag", null);
        result.audioFolder = json.optString("audioFolder", null);
        result.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        result.managerClassName = json.optString("managerClassName", null);
        final JSONArray order = json.getJSONArray("order");
        // A saved order is used only when its length matches the track count; otherwise the
        // identity order from the constructor stays.
        if (order.length() == result.order.length) {
          for (int i = 0; i < order.length(); i++) {
            result.order[i] = order.getInt(i);
          }
        }
        // An out-of-range saved index is ignored, leaving 0, or -1 when there are no tracks.
        result.setCurrentIndex(json.getInt("currentIndex"));
        return result;
      } catch (JSONException | IllegalArgumentException e) {
        state = State.FAILED;
        throw new IOException("Unreadable playlist", e);
      }
    }

    /**
     * Writes enums by name(), which the valueOf calls in toPlaylist read back; the keys here and
     * in toPlaylist must stay in step.
     */
    private static JSONObject toJson(final Playlist playlist, final long timestamp)
        throws JSONException {
      final JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      json.put("id", playlist.id);
      json.put("title", playlist.title);
      json.put("description", playlist.description);
      json.put("coverArt", playlist.coverArt);
      json.put("category", playlist.category);
      json.put("options", playlist.options);
      json.put("author", playlist.author);
      json.put("source", playlist.source.name());
      json.put("url", playlist.url);
      json.put("type", playlist.type);
      json.put("tag", playlist.tag);
      json.put("audioFolder", playlist.audioFolder);
      json.put("playOrder", playlist.playOrder.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("playerState", playlist.playerState.name());
      json.put("managerClassName", playlist.managerClassName);
      json.put("currentIndex", playlist.currentIndex);
      final JSONArray order = new JSONArray();
      for (final int index : playlist.order) {
        order.put(index);
      }
      json.put("order", order);
      final JSONArray tracks = new JSONArray();
      for (final AudioItem item : playlist.items) {
        final JSONObject track = new JSONObject();
        track.put("uri", item.uri);
        track.put("title", item.title);
        track.put("description", item.description);
        track.put("type", item.type.name());
        track.put("artist", item.artist);
        track.put("album", item.album);
        track.put("year", item.year);
        tracks.put(track);
      }
      json.put("tracks", tracks);
      return json;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isFailed() {
      return state == State.FAILED;
    }
  }
}
