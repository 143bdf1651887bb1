/* Stand-in for media3's LoadErrorHandlingPolicy (engine, not served here): the stand-in Loader does not retry. */
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {}
