/*
 * Stand-in for media3's H265Reader (a TS elementary stream reader), which no registry here serves: see
 * UnitPacketSink.
 */
package sink;

import androidx.media3.common.C;
import codec.CodecConfig;

public final class HevcPacketSink extends UnitPacketSink {
    public HevcPacketSink(CodecConfig config, String containerMimeType, Object unused1, Object unused2) {
        super(C.TRACK_TYPE_VIDEO, config.mimeType, containerMimeType, null);
    }
}
