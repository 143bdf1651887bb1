/*
 * Stand-in for the reference to ExoPlayer's wake or Wi-Fi lock manager (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package util;

public class ManagerRef {
    public Object manager;
}
