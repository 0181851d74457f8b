/*
 * Holds one track's cache entry as plain public fields that callers read and set directly. A fresh
 * item has an empty filename and path, state NONE and progress 0.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * What the download cache knows of one track: where its file is, whether that file is complete,
 * and its download or play state.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True when filename holds the whole track.
     */
    public boolean cached;
    public String filename = "";
    public String path = "";
    public State state = State.NONE;
    public int progress;

    /**
     * Every call returns the same single instance, so a change made to it is seen by every other
     * caller of empty.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
