/*
 * Rewrites the Format of a Dolby Vision video track, based on its Track settings, before
 * forwarding it to the wrapped TrackOutput. For layer 2 tracks with extra data or a positive
 * profile, it sets the Dolby Vision MIME type and builds a codecs string from profile and level.
 * It also adds a Dolby Vision configuration record to the initialization data. Layers 1 and 2 both
 * get default colour values wherever the incoming format leaves them unset. Formats for any other
 * layer pass through unchanged.
 */
package app.dolbyvision;

import app.codec.DolbyVisionConfig;

import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;

import app.util.CodecUtil;

import java.util.Locale;

public final class DolbyVisionFormatOutput extends ForwardingTrackOutput {
    /**
     * Shared Track; DolbyVisionSampleWriter's profile 7 path sets its presence flags and NAL
     * length fields before constructing this output.
     */
    public final Track config;

    public DolbyVisionFormatOutput(TrackOutput trackOutput, Track config) {
        super(trackOutput);
        this.config = config;
    }

    @Override
    public void format(Format format) {
        Format base = format;
        Track track = this.config;
        int layer = track.layer;
        if (layer == 1 || layer == 2) {
            Format.Builder builder = format.buildUpon();
            int profile = track.profile;
            if (layer == 2) {
                boolean present = track.extraData != null || profile > 0;
                if (present) {
                    int level = track.level;
                    // A missing level is derived from the codecs string: it defaults to 5 once
                    // parsing starts, and to 9 when codecs is null or malformed.
                    if (level <= 0) {
                        String codecs = format.codecs;
                        if (codecs != null) {
                            try {
                                String[] parts = codecs.split("\\.");
                                String sampleEntry = parts[0];
                                level = 5;
                                // Non-AVC strings take the number after the first character of the
                                // fourth dot-separated part. For example 'hvc1.2.4.L153.B0' gives
                                // 153, which maps to level 9. Values up to 30 give 1, up to 63
                                // give 2, up to 90 give 3, up to 120 give 4, 123 keeps 5, other
                                // values up to 150 give 7, 156 gives 10, and anything else above
                                // 150 gives 13.
                                if (!sampleEntry.equals("avc1") && !sampleEntry.equals("avc3")) {
                                    int dvLevel = Integer.parseInt(parts[3].substring(1));
                                    if (dvLevel > 30) {
                                        if (dvLevel <= 63) {
                                            level = 2;
                                        } else if (dvLevel <= 90) {
                                            level = 3;
                                        } else if (dvLevel <= 120) {
                                            level = 4;
                                        } else if (dvLevel != 123) {
                                            if (dvLevel <= 150) {
                                                level = 7;
                                            } else if (dvLevel == 153) {
                                                level = 9;
                                            } else {
                                                level = dvLevel == 156 ? 10 : 13;
                                            }
                                        }
                                    } else {
                                        level = 1;
                                    }
                                } else if (parts.length < 2 || parts[1].length() < 6) {
                                    level = 9;
                                } else {
                                    int compatibility = Integer.parseInt(parts[1].substring(4, 6), 16);
                                    if (compatibility > 31) {
                                        if (compatibility == 32) {
                                            level = 2;
                                        } else if (compatibility <= 40) {
                                            level = 3;
                                        } else if (compatibility == 41) {
                                            level = 4;
                                        } else if (compatibility != 42) {
                                            level = 6;
                                        }
                                    } else {
                                        level = 1;
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException | NumberFormatException | StringIndexOutOfBoundsException e) {
                                level = 9;
                            }
                        } else {
                            level = 9;
                        }
                    }

                    builder.setSampleMimeType("video/dolby-vision");
                    String codec;
                    // Profiles above 9 use the dvh1 prefix, profile 9 uses dvav, and lower
                    // profiles use dvhe. Both numbers are zero-padded to two digits, so profile 8
                    // with level 6 gives 'dvhe.08.06'.
                    if (profile > 9) {
                        Object[] args = {profile, level};
                        codec = String.format(Locale.US, "dvh1.%02d.%02d", args);
                    } else if (profile > 8) {
                        Object[] args = {profile, level};
                        codec = String.format(Locale.US, "dvav.%02d.%02d", args);
                    } else {
                        Object[] args = {profile, level};
                        codec = String.format(Locale.US, "dvhe.%02d.%02d", args);
                    }

                    builder.codecs = codec;

                    byte[] config;
                    // The fuller record with NAL length and layer-presence fields is used for a
                    // custom config or an enhancement layer, which covers every profile 7 track
                    // given to DolbyVisionSampleWriter.
                    if (!track.customConfig && !track.elPresent) {
                        config = CodecUtil.dvConfig(profile, level, track.compatibilityId, track.signalType);
                    } else {
                        config = DolbyVisionConfig.build(
                                track.nalLengthSize,
                                track.nalLengthOffset,
                                profile,
                                level,
                                track.rpuPresent,
                                track.elPresent,
                                track.blPresent,
                                track.compatibilityId,
                                track.signalType);
                    }

                    builder.initializationData = CodecUtil.withConfig(format.initializationData, config);
                }
            }

            ColorInfo colorInfo = format.colorInfo;
            ColorInfo.Builder colorBuilder;
            if (colorInfo != null) {
                colorBuilder = colorInfo.buildUpon();
            } else {
                colorBuilder = new ColorInfo.Builder();
            }

            boolean missing = colorInfo == null;
            // Only fields equal to -1, media3's NO_VALUE, are filled. In media3's constants, range
            // 2 is limited, space 6 is BT.2020 and transfer 6 is ST 2084. Values already present
            // are kept.
            if (missing || colorInfo.colorRange == -1) {
                colorBuilder.colorRange = 2;
            }
            if (missing || colorInfo.colorSpace == -1) {
                colorBuilder.colorSpace = 6;
            }
            if (missing || colorInfo.colorTransfer == -1) {
                colorBuilder.colorTransfer = 6;
            }

            builder.colorInfo = colorBuilder.build();
            base = new Format(builder);
        }

        super.format(base);
    }
}
