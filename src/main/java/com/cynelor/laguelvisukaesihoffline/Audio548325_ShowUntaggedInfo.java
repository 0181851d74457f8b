/*
 * Runnable for a track whose tags are not read. It replaces dialog 3 with dialog 2, filling the
 * info fields from the item's title and path alone.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Shows the info dialog with only the title and path. Every other field is set to an empty string.
 */
final class Audio548325_ShowUntaggedInfo implements Runnable {
    final Audio548325 audio;
    final AudioItem item;
    
    Audio548325_ShowUntaggedInfo(Audio548325 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio548325.clearInfoTask(this.audio);
        // The order differs from the local-tags callback: here markTrackInfoShowing runs before
        // the fields are filled, not after.
        Audio548325.markTrackInfoShowing(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.infoPath = this.item.path;
        Audio548325.takeTrackDescription(this.audio);
        // infoReady is set only after every info field has been filled.
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
