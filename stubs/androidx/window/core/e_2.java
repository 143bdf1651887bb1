/*
 * Stand-in for the log of HLS variant loads that WorkerTask fills (a library piece that is not
 * here): plain, with only the members WorkerTask calls.
 */
package androidx.window.core;

public class e_2 {
    public Object d;
}
