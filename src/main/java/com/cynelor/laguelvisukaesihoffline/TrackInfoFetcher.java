/*
 * Only declares the interface through which a lookup's caller receives either a TrackInfo or an
 * error message with a code.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * The track info lookup, as a callback that knows which track it is for.
 */
public class TrackInfoFetcher {

    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * code is -3 for a source that answered badly, -1 for one that could not be reached.
         */
        void onError(String message, int code);
    }
}
