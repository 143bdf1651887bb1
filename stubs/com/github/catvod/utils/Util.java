/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.utils;

import java.io.File;
import java.io.IOException;
import okio.BufferedSource;
import okio.ByteString;
import okio.HashingSource;
import okio.Okio;

public final class Util {
    private Util() {}

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }

    /** Lower-case hex MD5 of the file's content. */
    public static String md5(File file) throws IOException {
        HashingSource source = HashingSource.md5(Okio.source(file));
        try (BufferedSource in = Okio.buffer(source)) {
            in.readAll(Okio.blackhole());
        }
        return source.hash().hex();
    }
}
