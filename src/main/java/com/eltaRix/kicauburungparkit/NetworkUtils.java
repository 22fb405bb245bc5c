package com.eltaRix.kicauburungparkit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
final class NetworkUtils {

    /**
     * True when any network interface is up; the loopback interface counts, so a server on this
     * machine can be reached.
     */
    static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    if (interfaces.nextElement().isUp()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
