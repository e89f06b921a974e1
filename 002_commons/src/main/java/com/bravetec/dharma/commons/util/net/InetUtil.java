package com.bravetec.dharma.commons.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetUtil {

    /**
     * The local host's name, or "localhost" when it cannot be resolved.
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
