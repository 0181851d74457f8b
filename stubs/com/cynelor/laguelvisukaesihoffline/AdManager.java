/*
 * Both methods return immediately, doing nothing.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and the banner
 * layout stays empty.
 */
public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void resetTimer() {
    }
}
