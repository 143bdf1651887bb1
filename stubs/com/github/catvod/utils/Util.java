/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {
    private Util() {}

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        MessageDigest digest = digest();
        return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Lower-case hex MD5 of the file's content. */
    public static String md5(File file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
