/*
 * Stand-in for ExoPlayer's HLS manifest loader (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package manifest;

import androidx.media3.exoplayer.hls.o_2;

public class ManifestLoader {
    /** Stands for the loader's source, which holds the variant URL tracker. */
    public static class Source {
        public o_2 a;
    }

    public Source source;
}
