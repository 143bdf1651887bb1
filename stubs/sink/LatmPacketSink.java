/*
 * Stand-in for media3's LatmReader (a TS elementary stream reader), which no registry here serves:
 * see UnitPacketSink.
 */
package sink;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;

public final class LatmPacketSink extends UnitPacketSink {
    public LatmPacketSink(String language, int roleFlags, String containerMimeType) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AAC, containerMimeType, language);
    }
}
