/*
 * Immutable holder that carries one lookup's StreamMetadata to
 * TrackInfoFetcher.Callback.onTrackInfo.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * What a stream lookup found.
 */
public class TrackInfo {
    public final StreamMetadata metadata;

    public TrackInfo(StreamMetadata metadata) {
        this.metadata = metadata;
    }
}
