/* Stand-in for media3's LoadErrorHandlingPolicy (engine, not served here): the stand-in Loader does not retry. */
package C0;

public class i_2 {}
