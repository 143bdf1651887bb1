/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

/** Passed to Player.Listener; the stand-in player keeps no DeviceInfo. */
public final class DeviceInfo {
}
