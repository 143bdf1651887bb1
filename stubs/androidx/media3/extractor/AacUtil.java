/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableBitArray;

public final class AacUtil {
    private AacUtil() {}

    private static final int[] SAMPLING_FREQUENCIES = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };
    private static final int[] CHANNEL_COUNTS = {0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};
    private static final int AUDIO_OBJECT_TYPE_SBR = 5;
    private static final int AUDIO_OBJECT_TYPE_PS = 29;
    private static final int AUDIO_OBJECT_TYPE_ER_BSAC = 22;

    /** What an AudioSpecificConfig tells. */
    public static final class Config {
        public final int sampleRate;
        public final int channelCount;
        public final String codecs;

        Config(int sampleRate, int channelCount, String codecs) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.codecs = codecs;
        }
    }

    /** Parses an AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1). */
    public static Config parseAudioSpecificConfig(byte[] audioSpecificConfig) throws ParserException {
        try {
            ParsableBitArray bits = new ParsableBitArray(audioSpecificConfig);
            int audioObjectType = readAudioObjectType(bits);
            int sampleRate = readSamplingFrequency(bits);
            int channelConfiguration = bits.readBits(4);
            if (audioObjectType == AUDIO_OBJECT_TYPE_SBR || audioObjectType == AUDIO_OBJECT_TYPE_PS) {
                // Explicit signalling: the extension's rate and the core's object type follow.
                sampleRate = readSamplingFrequency(bits);
                audioObjectType = readAudioObjectType(bits);
                if (audioObjectType == AUDIO_OBJECT_TYPE_ER_BSAC) {
                    channelConfiguration = bits.readBits(4);
                }
            }
            // Unlike media3, which goes on to parse the GASpecificConfig and throws a
            // ParserException for an audio object type it does not support, this stub reads
            // nothing past the channel configuration (and the extension fields above) and accepts
            // any object type.
            int channelCount = CHANNEL_COUNTS[channelConfiguration];
            if (channelCount == -1) {
                throw ParserException.createForMalformedContainer(
                        "Invalid channel configuration " + channelConfiguration, null);
            }
            return new Config(sampleRate, channelCount, "mp4a.40." + audioObjectType);
        } catch (IllegalStateException e) {
            throw ParserException.createForMalformedContainer("Truncated AudioSpecificConfig", e);
        }
    }

    private static int readAudioObjectType(ParsableBitArray bits) {
        int audioObjectType = bits.readBits(5);
        return audioObjectType == 31 ? 32 + bits.readBits(6) : audioObjectType;
    }

    private static int readSamplingFrequency(ParsableBitArray bits) throws ParserException {
        int index = bits.readBits(4);
        if (index == 0xF) {
            return bits.readBits(24);
        }
        if (index >= SAMPLING_FREQUENCIES.length) {
            throw ParserException.createForMalformedContainer("Invalid sampling index " + index, null);
        }
        return SAMPLING_FREQUENCIES[index];
    }
}
