/*
 * A playlist track as a Parcelable value. The constructor sets uri, title, description and Type;
 * artist, album and year are set afterwards. hasShareableUri and isDownloadable report whether a
 * non-empty uri of a fitting type is present. Two items count as the same track when uri, title
 * and type match, compared null-safely.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type tells where the uri points: an asset shipped in the app (the
 * uri is then a file name under the playlist's audio folder), a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

  public enum Type {
    ASSET, REMOTE, LIVE;

    public boolean isLiveStream() {
      return this == LIVE;
    }

    /**
     * Reads a value of the track type arrays: "asset", "remote" or "live". Anything else counts
     * as a remote file.
     */
    static Type parse(final String value) {
      if ("asset".equalsIgnoreCase(value)) {
        return ASSET;
      }
      // The comparison ignores case, so "LIVE" and "Asset" also match; null ends in REMOTE because
      // equalsIgnoreCase(null) is false.
      return "live".equalsIgnoreCase(value) ? LIVE : REMOTE;
    }
  }

  /**
   * Every empty() call returns this same object.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public String uri;
  public Type type;

  public AudioItem(final String uri, final String title, final String description,
                   final Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  static boolean areSame(final AudioItem a, final AudioItem b) {
    // Two nulls or the same object count as the same. A null a with a non-null b does not, and
    // matches handles a null b.
    return (a == b) || ((a != null) && a.matches(b));
  }

  /**
   * Same uri, title and type.
   */
  boolean matches(final AudioItem other) {
    return (other != null) && (type == other.type) && equal(uri, other.uri) &&
        equal(title, other.title);
  }

  boolean hasShareableUri() {
    // ASSET is excluded because its uri is only a name under the playlist's audio folder.
    return (type != Type.ASSET) && (uri != null) && (uri.length() > 0);
  }

  boolean isDownloadable() {
    return (type == Type.REMOTE) && (uri != null) && (uri.length() > 0);
  }

  boolean isAsset() {
    return type == Type.ASSET;
  }

  private static boolean equal(final String a, final String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    // The write order must match the read order in CREATOR: uri, title, description, type name,
    // then artist, album and year.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          Type.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}
