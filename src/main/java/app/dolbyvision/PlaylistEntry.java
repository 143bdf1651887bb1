/*
 * Groups an identifier with its ordered Segment list and an untyped extras list, keeping the given
 * list references.
 */
package app.dolbyvision;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistEntry {
    public final String id;
    public final List extras;
    public final ArrayList<Segment> items;

    public PlaylistEntry(String id, ArrayList<Segment> items, List extras) {
        this.id = id;
        this.items = items;
        this.extras = extras;
    }
}
