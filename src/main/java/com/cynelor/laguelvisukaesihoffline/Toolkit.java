/*
 * Holds switches fixed in code: each method returns a constant instead of reading a setting.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * App-wide switches.
 */
public class Toolkit {

    /**
     * The app offers no wifi-only setting, so downloads run on any network.
     */
    public static boolean useDownloadWifiOnly() {
        return false;
    }
}
