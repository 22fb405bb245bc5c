package com.eltaRix.kicauburungparkit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
final class NetworkUtils {

    /**
     * True when any network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            // The result can be null when the device has no interfaces. An interface being up does
            // not prove that the internet can be reached.
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    final NetworkInterface networkInterface = interfaces.nextElement();

                    if (networkInterface.isUp() && (networkInterface.isLoopback() == false)) {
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
