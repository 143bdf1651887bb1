/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.media3.database.DatabaseProvider;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cache in one folder: each resource's data in a file, the index (key, file, length, last use)
 * in the database, the evictor told of every change. Only one instance may use a folder at a time.
 */
public final class SimpleCache implements Cache {
    private static final String TABLE = "ExoPlayerCacheIndex";
    private static final Set<File> lockedFolders = new HashSet<>();

    private final File dir;
    private final String dirKey;
    private final CacheEvictor evictor;
    private final DatabaseProvider databaseProvider;
    private final Map<String, CacheSpan> spans = new HashMap<>();
    private final Set<String> writers = new HashSet<>();
    private final Map<File, String> pendingFiles = new HashMap<>();
    private long totalSpace;
    private long lastTouch;
    private int nextFileId;
    private boolean released;

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        dir = cacheDir.getAbsoluteFile();
        synchronized (lockedFolders) {
            if (!lockedFolders.add(dir)) throw new IllegalStateException("Another SimpleCache instance uses the folder: " + dir);
        }
        dirKey = dir.getPath();
        this.evictor = evictor;
        this.databaseProvider = databaseProvider;
        // Unlike media3, which reads the index on a background thread and lets the constructor
        // return at once, the stub reads the index, deletes unlisted files and informs the evictor
        // before the constructor returns.
        try {
            dir.mkdirs();
            SQLiteDatabase db = databaseProvider.getWritableDatabase();
            createTable(db);
            Set<String> names = new HashSet<>();
            try (Cursor c = db.query(TABLE, new String[] {"key", "name", "length", "touched"}, "dir = ?",
                    new String[] {dirKey}, null, null, null)) {
                while (c.moveToNext()) {
                    File file = new File(dir, c.getString(1));
                    if (file.length() != c.getLong(2)) continue;
                    names.add(file.getName());
                    CacheSpan span = new CacheSpan(c.getString(0), c.getLong(2), file, c.getLong(3));
                    addSpan(span);
                    lastTouch = Math.max(lastTouch, span.lastTouchTimestamp);
                }
            }
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (!names.contains(f.getName())) f.delete();
            }
            for (CacheSpan span : spans.values().toArray(new CacheSpan[0])) evictor.onSpanAdded(this, span);
        } catch (RuntimeException e) {
            release();
            throw e;
        }
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (dir TEXT NOT NULL, key TEXT NOT NULL, name TEXT NOT NULL,"
                + " length INTEGER NOT NULL, touched INTEGER NOT NULL, PRIMARY KEY (dir, key))");
    }

    /** Deletes the folder's files and index; no instance may be using it. */
    public static void delete(File cacheDir, DatabaseProvider databaseProvider) {
        File dir = cacheDir.getAbsoluteFile();
        synchronized (lockedFolders) {
            if (lockedFolders.contains(dir)) throw new IllegalStateException("The folder is in use: " + dir);
        }
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        createTable(db);
        db.delete(TABLE, "dir = ?", new String[] {dir.getPath()});
        deleteRecursively(dir);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    @Override
    public synchronized long getCacheSpace() {
        return totalSpace;
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(spans.keySet());
    }

    @Override
    public synchronized void removeResource(String key) {
        CacheSpan span = spans.get(key);
        if (span != null) removeSpan(span);
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        if (spans.get(span.key) != span) return;
        spans.remove(span.key);
        totalSpace -= span.length;
        span.file.delete();
        databaseProvider.getWritableDatabase().delete(TABLE, "dir = ? AND key = ?", new String[] {dirKey, span.key});
        evictor.onSpanRemoved(this, span);
    }

    /**
     * Unlike media3, which returns the span covering position or a hole starting there, the stub
     * ignores position and caches each key as one whole file, so a partly cached resource counts
     * as missing.
     */
    @Override
    public synchronized CacheSpan startReadWriteNonBlocking(String key, long position, long length) {
        checkNotReleased();
        CacheSpan span = spans.get(key);
        if (span != null && span.file.length() == span.length) {
            CacheSpan touched = new CacheSpan(key, span.length, span.file, nextTouch());
            spans.put(key, touched);
            ContentValues values = new ContentValues();
            values.put("touched", touched.lastTouchTimestamp);
            databaseProvider.getWritableDatabase().update(TABLE, values, "dir = ? AND key = ?", new String[] {dirKey, key});
            evictor.onSpanTouched(this, span, touched);
            return touched;
        }
        if (span != null) removeSpan(span);
        return writers.add(key) ? new CacheSpan(key, length, null, 0) : null;
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        writers.remove(holeSpan.key);
    }

    @Override
    public synchronized File startFile(String key, long position, long length) throws IOException {
        checkNotReleased();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
        evictor.onStartFile(this, key, position, length);
        // Here the position reaches only the evictor, and files are named by a counter and the
        // clock, whereas media3 writes each range to its own file named from the key's id and the
        // position.
        File file = new File(dir, (nextFileId++) + "." + System.nanoTime() + ".exo");
        pendingFiles.put(file, key);
        return file;
    }

    @Override
    public synchronized void commitFile(File file, long length) throws IOException {
        String key = pendingFiles.remove(file);
        if (key == null || file.length() != length) {
            file.delete();
            throw new IOException("Not a complete cache file: " + file);
        }
        removeResource(key);
        CacheSpan span = new CacheSpan(key, length, file, nextTouch());
        ContentValues values = new ContentValues();
        values.put("dir", dirKey);
        values.put("key", key);
        values.put("name", file.getName());
        values.put("length", length);
        values.put("touched", span.lastTouchTimestamp);
        databaseProvider.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        addSpan(span);
        evictor.onSpanAdded(this, span);
    }

    private void addSpan(CacheSpan span) {
        spans.put(span.key, span);
        totalSpace += span.length;
    }

    private long nextTouch() {
        lastTouch = Math.max(System.currentTimeMillis(), lastTouch + 1);
        return lastTouch;
    }

    private void checkNotReleased() {
        if (released) throw new IllegalStateException("The cache is released");
    }

    @Override
    public synchronized void release() {
        if (released) return;
        released = true;
        spans.clear();
        totalSpace = 0;
        synchronized (lockedFolders) {
            lockedFolders.remove(dir);
        }
    }
}
