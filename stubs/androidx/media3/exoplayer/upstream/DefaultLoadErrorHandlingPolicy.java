/* Stand-in for media3's DefaultLoadErrorHandlingPolicy (engine, not served here). */
package androidx.media3.exoplayer.upstream;

public final class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {}
