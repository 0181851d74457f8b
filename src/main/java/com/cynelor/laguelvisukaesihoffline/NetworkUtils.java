/*
 * Scans every network interface and reports true as soon as one is up and not loopback. A
 * SocketException is printed and gives false.
 */
package com.cynelor.laguelvisukaesihoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no context.
 */
public class NetworkUtils {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first match is enough. An up interface shows only a local link and does not
                // prove a remote host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The error is only printed and the method falls through to false, so a failed scan
            // looks the same as being offline.
            e.printStackTrace();
        }
        return false;
    }
}
