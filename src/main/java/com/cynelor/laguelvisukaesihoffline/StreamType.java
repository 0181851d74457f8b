/*
 * Has a single constant, whose name() is the string that preferences store.
 */
package com.cynelor.laguelvisukaesihoffline;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
