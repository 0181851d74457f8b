/*
 * StreamInfoTask fills this in field by field. empty() hands out one shared instance with zeros
 * and an empty title, so callers must not change what it returns.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * What a stream server's status page tells: whether the stream is up, its listeners, its
 * bitrate in kbps and the title now playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
