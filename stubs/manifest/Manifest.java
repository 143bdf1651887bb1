/*
 * Stand-in for a loaded HLS multivariant manifest in ExoPlayer's HLS module (AndroidX media3, not
 * served here): plain, with only the members WorkerTask calls.
 */
package manifest;

import java.util.ArrayList;
import java.util.List;

public class Manifest {
    public List<Rendition> renditions = new ArrayList<>();
    public Object content;
}
