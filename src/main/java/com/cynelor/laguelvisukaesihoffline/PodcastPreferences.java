/*
 * Reads the stream type from default shared preferences under "stream_type". A stored string that
 * names no StreamType constant makes valueOf throw IllegalArgumentException.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public class PodcastPreferences {

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
