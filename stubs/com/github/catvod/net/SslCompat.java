/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.net;

/** Sets up TLS for old Android versions; the JVM's TLS stack here needs nothing installed. */
public final class SslCompat {
    private SslCompat() {}

    public static void install() {
    }
}
