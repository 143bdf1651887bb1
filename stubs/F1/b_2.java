/* Stand-in for media3's Allocator (engine, not served here): handed to createPeriod. */
package F1;

public interface b_2 {}
