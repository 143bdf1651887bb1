/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

/** Told of a data source's transfers; the project hands sources none, so the stand-in sends nothing. */
public interface TransferListener {
}
