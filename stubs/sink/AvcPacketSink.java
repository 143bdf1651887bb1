/*
 * Stand-in for media3's H264Reader (a TS elementary stream reader), which no registry here serves: see
 * UnitPacketSink.
 */
package sink;

import androidx.media3.common.C;
import codec.CodecConfig;

public final class AvcPacketSink extends UnitPacketSink {
    public AvcPacketSink(CodecConfig config, String containerMimeType) {
        super(C.TRACK_TYPE_VIDEO, config.mimeType, containerMimeType, null);
    }
}
