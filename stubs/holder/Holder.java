/*
 * Stand-in for the value holders of ExoPlayer's internals, such as the wake and Wi-Fi lock managers
 * (AndroidX media3, not served here): plain, the value WorkerTask reads.
 */
package holder;

public class Holder {
    public Object value;
}
