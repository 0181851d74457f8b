/*
 * Copies the three tag strings from an AudioItem, which must not be null.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * A local track's tags.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(AudioItem tags) {
        artist = tags.artist;
        album = tags.album;
        year = tags.year;
    }
}
