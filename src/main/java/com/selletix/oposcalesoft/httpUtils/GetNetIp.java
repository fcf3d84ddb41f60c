package com.selletix.oposcalesoft.httpUtils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class GetNetIp {
    private static final String TAG = "GetNetIp";

    /** This device's IPv4 addresses, one a line. */
    public static String getIps() {
        StringBuilder ips = new StringBuilder();
        // If the interfaces can't be listed, the exception is logged and whatever was appended so
        // far is returned, an empty string when it fails at the start.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        ips.append(address.getHostAddress()).append("\n");
                    }
                }
            }
        } catch (SocketException e) {
            Log.d(TAG, "getIps: " + e.toString());
        }
        return ips.toString();
    }
}
