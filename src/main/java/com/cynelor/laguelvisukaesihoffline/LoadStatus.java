/*
 * The constants come in phases of loading, expanding and saving, each with an in-progress step and
 * its own end states.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * Where the playlist manager is with a playlist file; stored by name in its preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
