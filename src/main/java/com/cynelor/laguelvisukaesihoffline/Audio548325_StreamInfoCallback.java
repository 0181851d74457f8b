/*
 * Bridges a TrackInfoFetcher to the activity. On success it forwards the fetched info together
 * with the item it was requested for; on error it only records the message.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Hands fetched track info back to the outer activity, together with the item this callback was
 * created for.
 */
final class Audio548325_StreamInfoCallback implements TrackInfoFetcher.Callback {
    final Audio548325 audio;
    final AudioItem item;
    
    Audio548325_StreamInfoCallback(Audio548325 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audio548325.showFetchedTrackInfo(this.audio, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; any other error code is dropped.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = message;
        }
    }
}
