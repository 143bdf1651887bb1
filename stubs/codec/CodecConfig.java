/*
 * Stand-in for what media3's TS video readers (H264Reader, H265Reader) are built with, which no
 * registry here serves: the MIME type and the SEI caption formats. See sink/UnitPacketSink.
 */
package codec;

import androidx.media3.common.Format;

import java.util.List;

/** What a video stream sink is set up with: its MIME type and the caption formats of its SEI. */
public final class CodecConfig {
    public final String mimeType;
    public final List<Format> captionFormats;

    public CodecConfig(String mimeType, List<Format> captionFormats) {
        this.mimeType = mimeType;
        this.captionFormats = captionFormats;
    }
}
