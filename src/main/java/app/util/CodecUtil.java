package app.util;

import app.codec.DolbyVisionConfig;

import java.util.ArrayList;
import java.util.List;

/** Codec initialization data helpers of the Dolby Vision output. */
public final class CodecUtil {
    private CodecUtil() {}

    /** The config of a single-layer stream: version 1.0, RPU and base layer present, no enhancement layer. */
    public static byte[] dvConfig(int profile, int level, int compatibilityId, int compression) {
        return DolbyVisionConfig.build(1, 0, profile, level, true, false, true, compatibilityId, compression);
    }

    /** A copy of the initialization data with the config appended. */
    public static List<byte[]> withConfig(List<byte[]> initializationData, byte[] config) {
        List<byte[]> data = new ArrayList<>(initializationData);
        data.add(config);
        return data;
    }
}
