/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's assets ("name" or "assets://name"). On this host the app's assets are the files of
 * src/main/assets (relative to the working folder; the system property catvod.assets overrides it).
 */
public final class Asset {
    private Asset() {}

    /** The asset's stream, or null when the app has no such asset. */
    public static InputStream open(String name) {
        try {
            return new FileInputStream(new File(System.getProperty("catvod.assets", "src/main/assets"), name.replace("assets://", "")));
        } catch (IOException e) {
            return null;
        }
    }

    /** The asset's text, or "" when the app has no such asset. */
    public static String read(String name) {
        try (InputStream in = open(name)) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
