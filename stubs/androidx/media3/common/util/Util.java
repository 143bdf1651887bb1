/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common.util;

public final class Util {
    private Util() {}

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
