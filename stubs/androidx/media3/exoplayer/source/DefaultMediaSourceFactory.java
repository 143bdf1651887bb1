/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer.source;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.ExtractorsFactory;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Media sources that read an item's URI and its side-loaded subtitles through the data source
 * factory; each subtitle becomes a text track group. Demuxing is not rebuilt, so the media itself
 * gives no track groups.
 */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return callback -> {
            MediaItem.LocalConfiguration local = mediaItem.localConfiguration;
            List<TrackGroup> groups = new ArrayList<>();
            for (int i = 0; i < local.subtitleConfigurations.size(); i++) {
                MediaItem.SubtitleConfiguration s = local.subtitleConfigurations.get(i);
                read(s.uri, null);
                Format format = new Format.Builder().setId(s.id != null ? s.id : Integer.toString(i)).setLabel(s.label)
                        .setLanguage(s.language).setSampleMimeType(s.mimeType).setSelectionFlags(s.selectionFlags)
                        .setRoleFlags(s.roleFlags).build();
                groups.add(new TrackGroup(i + ":" + s.uri, format));
            }
            read(local.uri, () -> callback.onPrepared(groups));
        };
    }

    private void read(Uri uri, Runnable onFirstData) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        byte[] buffer = new byte[64 * 1024];
        try {
            source.open(new DataSpec(uri));
            int n;
            do {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                n = source.read(buffer, 0, buffer.length);
                if (onFirstData != null) {
                    onFirstData.run();
                    onFirstData = null;
                }
            } while (n != C.RESULT_END_OF_INPUT);
        } finally {
            source.close();
        }
    }
}
