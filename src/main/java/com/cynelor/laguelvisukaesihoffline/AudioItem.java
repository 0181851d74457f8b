/*
 * Parcelable value holding one track's uri, display fields, read path and Type. Identity works at
 * two levels: equals compares every field, while same compares only normalized uris, ignoring
 * case. hashCode uses the raw uri, so equal items hash alike. The Type decides whether a track is
 * bundled, downloadable or worth sharing.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset name under the playlist's folder, a file path or a
 * URL; path is where the track is read from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the track types array names these in lower case.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() hands out this one instance every time; all its fields are null except type, which
     * is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String path;
    /**
     * Defaults to ASSET, so a new item counts as bundled until its type is set.
     */
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * A remote address means something to whoever gets it shared; a bundled name does not.
     */
    public boolean shouldShareUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * Trims the uri and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are null or both point at the same uri, ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // One null and one non-null item give false; two nulls give true.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(path, other.path) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Equal items always share a uri, so they share a hash, which
        // keeps hash-based collections consistent with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly. type is written as its
        // enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(path);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.path = in.readString();
            // valueOf throws on a null or unknown name, so the parcel must have been written by
            // writeToParcel.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
