/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched. The activity serves as both the dialog owner and the toast's context.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio548325_ShowInfoError implements Runnable {
    final Audio548325 audio;
    
    Audio548325_ShowInfoError(final Audio548325 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
