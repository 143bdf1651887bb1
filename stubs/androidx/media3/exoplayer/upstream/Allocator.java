/* Stand-in for media3's Allocator (engine, not served here): handed to createPeriod. */
package androidx.media3.exoplayer.upstream;

public interface Allocator {}
