/*
 * Turns a millisecond count into a clock-style label.
 */
package com.cynelor.laguelvisukaesihoffline;

import java.util.Locale;

public class TimeUtils {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05".
     */
    public static String formatTime(int millis) {
        // Negative input counts as zero and gives "0:00". 3725000 gives 1 hour, 2 minutes and 5
        // seconds, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
