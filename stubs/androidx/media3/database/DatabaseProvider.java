/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.database;

import android.database.sqlite.SQLiteDatabase;

/** The SQLite database where media3 components keep their indexes. */
public interface DatabaseProvider {
    SQLiteDatabase getWritableDatabase();
}
