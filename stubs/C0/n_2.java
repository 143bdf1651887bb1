/* Stand-in for media3's Loader.Loadable (engine, not served here): what the Loader runs. */
package C0;

import java.io.IOException;

public interface n_2 {
  /** cancelLoad */
  void d();

  /** load */
  void a() throws IOException;
}
