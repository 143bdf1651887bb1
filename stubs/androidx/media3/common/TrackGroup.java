/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import java.util.Arrays;

/** Tracks of one type that carry the same content; equal when id and formats' ids match. */
public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(String id, Format... formats) {
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        this.type = formats.length == 0 ? C.TRACK_TYPE_UNKNOWN : MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrackGroup)) return false;
        TrackGroup other = (TrackGroup) o;
        return id.equals(other.id) && Arrays.equals(ids(), other.ids());
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + Arrays.hashCode(ids());
    }

    private String[] ids() {
        String[] ids = new String[length];
        for (int i = 0; i < length; i++) ids[i] = formats[i].id;
        return ids;
    }
}
