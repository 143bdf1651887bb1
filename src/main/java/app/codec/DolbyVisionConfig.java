package app.codec;

/** Builds a Dolby Vision decoder configuration record (the payload of a dvcC / dvvC box). */
public final class DolbyVisionConfig {
    private DolbyVisionConfig() {}

    /** The 24-byte record; compression goes to the two bits after the compatibility id. */
    public static byte[] build(int versionMajor, int versionMinor, int profile, int level,
            boolean rpuPresent, boolean elPresent, boolean blPresent, int compatibilityId, int compression) {
        byte[] config = new byte[24];
        config[0] = (byte) versionMajor;
        config[1] = (byte) versionMinor;
        int bits = (profile & 0x7F) << 9 | (level & 0x3F) << 3
                | (rpuPresent ? 4 : 0) | (elPresent ? 2 : 0) | (blPresent ? 1 : 0);
        config[2] = (byte) (bits >> 8);
        config[3] = (byte) bits;
        config[4] = (byte) ((compatibilityId & 0xF) << 4 | (compression & 3) << 2);
        return config;
    }
}
