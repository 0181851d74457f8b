package com.cynelor.laguelvisukaesihoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; duration 1 is LENGTH_LONG.
 */
final class Audio548325$19 implements Runnable {
    final Audio548325 audio;
    
    Audio548325$19(final Audio548325 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
