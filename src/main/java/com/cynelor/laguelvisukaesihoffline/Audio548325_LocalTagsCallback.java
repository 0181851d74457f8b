/*
 * Receives tag metadata for a local track and copies it, together with the item's title and path,
 * into the activity's track-info fields. It then shows dialog 2 in place of the waiting dialog 3.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Fills the track-info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio548325_LocalTagsCallback implements TrackMetadataCallback {
    final Audio548325 audio;
    final AudioItem item;
    
    Audio548325_LocalTagsCallback(Audio548325 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed first and dialog 2 is shown last, so the two never appear together.
        this.audio.removeDialog(3);
        Audio548325.clearInfoTask(this.audio);
        this.audio.trackTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // The shoutcast field is always blanked here, whatever the metadata holds.
        this.audio.trackShoutcast = "";
        this.audio.infoPath = this.item.path;
        Audio548325.takeTrackDescription(this.audio);
        // infoReady is set only after every info field has been filled.
        this.audio.infoReady = true;
        Audio548325.markTrackInfoShowing(this.audio);
        this.audio.showDialog(2);
    }
}
