/*
 * Checks the JVM's network interfaces alone for any non-loopback link that is up, without
 * contacting any host, so an interface being up does not prove a server is reachable.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {
    /**
     * True when a network interface other than the loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
