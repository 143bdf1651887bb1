/* Stand-in for media3's MediaItem.LiveConfiguration.Builder (not served here). */
package a0;

public final class B_2 {}
