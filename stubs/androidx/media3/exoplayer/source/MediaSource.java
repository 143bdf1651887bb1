/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import java.io.IOException;
import java.util.List;

/** Loads one media item. */
public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    /** Told once the media's first bytes are in, with the item's track groups. */
    interface PreparedCallback {
        void onPrepared(List<TrackGroup> trackGroups);
    }

    /** Hears a source's new timeline. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(BaseMediaSource source, Timeline timeline);
    }

    /** Names a period of a source. */
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    /** Reads the item through its data sources to the end, on the calling (loading) thread. */
    void load(PreparedCallback callback) throws IOException;
}
