package com.valvivik.flutter_ant_video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;

/** Plays another app's documents: content://opened.files/N with a display name, a MIME type and a file. */
public class OpenedFilesProvider extends ContentProvider {
    static final String AUTHORITY = "opened.files";
    /**
     * Maps each URI to its display name, MIME type and file path; the type and the path may be
     * null.
     */
    private static final Map<Uri, String[]> FILES = new ConcurrentHashMap<>();

    /** Registers the provider (once per test) and returns the content URI of a document. */
    public static Uri add(String displayName, String mimeType, File file) {
        // Setup runs only when the map is empty, so after reset the next add registers the
        // provider again in the current test's environment.
        if (FILES.isEmpty()) Robolectric.setupContentProvider(OpenedFilesProvider.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + (FILES.size() + 1));
        FILES.put(uri, new String[] {displayName, mimeType, file == null ? null : file.getPath()});
        return uri;
    }

    public static void reset() {
        FILES.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] entry = FILES.get(uri);
        // An unknown URI yields no cursor.
        if (entry == null) return null;
        // Without a projection, display name and data columns are offered, but only the display
        // name is ever filled in; every other column stays null.
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = entry[0];
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String[] entry = FILES.get(uri);
        return entry == null ? null : entry[1];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] entry = FILES.get(uri);
        // A document added without a file can still be named and typed, but not opened.
        if (entry == null || entry[2] == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(entry[2]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
