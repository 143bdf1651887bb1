/*
 * Stand-in for ExoPlayer's player message (AndroidX media3, not served here): plain, with only the
 * members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class PlayerMessage {
    /** Stands for the message target. */
    public interface Target {
        void g(int messageType, Object payload) throws ExoPlaybackException;
    }

    public Target a;
    public int c;
    public Object d;

    public void a(boolean delivered) {
    }
}
