/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod;

/** The port of the app's local proxy server, 0 until it has started. */
public final class Proxy {
    private static volatile int port;

    private Proxy() {}

    public static void set(int port) {
        Proxy.port = port;
    }

    public static int getPort() {
        return port;
    }
}
