/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.utils;

import android.os.Environment;
import com.github.catvod.Init;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The spiders' files: the jar cache under the app's cache folder, and the local root that /file
 * and file:// paths are read from (external storage; the system property catvod.root overrides it).
 */
public final class Path {
    private Path() {}

    public static File root() {
        String root = System.getProperty("catvod.root");
        return root != null ? new File(root) : Environment.getExternalStorageDirectory();
    }

    /** The jar cache folder. */
    public static File jar() {
        File dir = new File(Init.context().getCacheDir(), "jar");
        dir.mkdirs();
        return dir;
    }

    /** The cache file of the jar at this url. */
    public static File jar(String url) {
        return new File(jar(), Util.md5(url) + ".jar");
    }

    /** A path under the local root ("file://" prefix dropped). */
    public static File local(String path) {
        return new File(root(), path.startsWith("file://") ? path.substring(7) : path);
    }

    /** True when the file exists and is not empty. */
    public static boolean exists(File file) {
        return file.isFile() && file.length() > 0;
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) clear(child);
        file.delete();
    }

    public static File write(File file, InputStream input) throws IOException {
        file.getParentFile().mkdirs();
        file.delete();
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    public static File write(File file, byte[] data) throws IOException {
        return write(file, new java.io.ByteArrayInputStream(data));
    }

    /** The folder's entries, folders first, each group by name. */
    public static List<File> list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return Collections.emptyList();
        List<File> list = new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        return list;
    }
}
