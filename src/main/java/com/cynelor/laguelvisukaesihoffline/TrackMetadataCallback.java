/*
 * Has a single method, so a lambda can receive the tags.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Receives a local track's tags, or null when it has none.
 */
public interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
