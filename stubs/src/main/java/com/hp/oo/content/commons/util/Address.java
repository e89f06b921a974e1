// Stand-in for the content helpers' Address: a host given as name, name:port, [v6] or [v6]:port, plus a port.
package com.hp.oo.content.commons.util;

public class Address {

    private final String bareHost;
    private final int port;

    /** A port inside the host text wins over the port argument. */
    public Address(String host, String port) {
        String h = host.trim();
        String p = port;
        int colon = h.lastIndexOf(':');
        if (h.startsWith("[")) {
            int close = h.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("unclosed [ in host " + host);
            }
            if (colon > close && colon + 1 < h.length()) {
                p = h.substring(colon + 1);
            }
            h = h.substring(1, close);
        } else if (colon > 0 && colon == h.indexOf(':')) {
            if (colon + 1 < h.length()) {
                p = h.substring(colon + 1);
            }
            h = h.substring(0, colon);
        }
        this.bareHost = h;
        this.port = Integer.parseInt(p.trim());
        if (this.port < 0 || this.port > 65535) {
            throw new IllegalArgumentException("port out of range: " + p);
        }
    }

    public String getBareHost() {
        return bareHost;
    }

    public int getPort() {
        return port;
    }
}
