/*
 * Holds the callback type that the cache map uses to report an entry's new state, keyed by track
 * uri.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Something that follows the download cache.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State status);
    }
}
