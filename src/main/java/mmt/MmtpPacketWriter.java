package mmt;

import F0.A_2;

import F1.S_2;

import H0.W_2;
import H0.x_2;

import android.util.SparseArray;

import d0.z_2;

import e0.l_2;

import java.util.Objects;

// --- mmt/MmtpPacketWriter.java ---
public final class MmtpPacketWriter {

  /**
   * Descriptors that are still missing required info are held back.
   */
  public static boolean shouldWriteSample(AssetDescriptor sample) {
    // Audio: require the audio info
    if (sample.assetType == 1836069985 && !sample.audioInfoPresent) {
      return false;
    }
    // Raw MPEG-4 audio: require codec config
    if (isAvcWithNalTypes(sample)) {
      byte[] codecData = sample.codecConfig;
      if (codecData == null || codecData.length == 0) {
        return false;
      }
    }
    // Subtitles: require the subtitle info
    return sample.assetType != 1937010800 || sample.subtitleInfoPresent;
  }

  public static boolean isAvcWithNalTypes(AssetDescriptor desc) {
    return desc.assetType == 1836069985
        && desc.streamType == 28
        && (desc.streamContent == 3 || desc.streamContent == 4);
  }

  /**
   * True when streamContent is 3 with streamType 17, or for the types above that carry a non-empty
   * codec config.
   */
  public static boolean isKeyFrame(AssetDescriptor desc) {
    if (desc.assetType != 1836069985) {
      return false;
    }
    if (desc.streamContent == 3 && desc.streamType == 17) {
      return true;
    }
    if (isAvcWithNalTypes(desc)) {
      byte[] data = desc.codecConfig;
      return data != null && data.length > 0;
    }
    return false;
  }

  public static void writeBigEndianInt(int pos, int value, byte[] data) {
    data[pos] = (byte) (value >> 24);
    data[pos + 1] = (byte) (value >> 16);
    data[pos + 2] = (byte) (value >> 8);
    data[pos + 3] = (byte) value;
  }

  public final A_2 timestampAdjuster;
  public final MmtSignalingParser packetBuffer = new MmtSignalingParser();
  public final SparseArray streams = new SparseArray<>();
  public final l_2 allocator;
  public final S_2 sampleQueue;

  public String mimeType;
  public x_2 extractorOutput;
  public W_2 outputTrack;
  public boolean hasFormat;

  public MmtpPacketWriter(
      int trackId, A_2 segmentStartTimeMs) {
    sampleQueue = new S_2(trackId, trackId << 16, 1);
    timestampAdjuster = segmentStartTimeMs;
    allocator = new l_2();
  }

  /**
   * outputTrack must be set before this is called, or requireNonNull throws.
   */
  public final void writeSampleBox(
      int packetId,
      int mfuFlags,
      int trackId,
      long timestampUs,
      long presentationTimeUs,
      z_2 mfuData) {
    // Write a 40-byte header tagged 'mmtp' followed by the payload
    int payloadLen = mfuData.a();
    int totalSize = payloadLen + 40;
    byte[] box = new byte[totalSize];
    writeBigEndianInt(0, 1835889776, box);
    writeBigEndianInt(4, trackId, box);
    // Only the low 32 bits are kept.
    writeBigEndianInt(8, (int) presentationTimeUs, box);
    // Example: mfuFlags 3 gives 14.
    writeBigEndianInt(12, mfuFlags << 1 | 8, box);
    writeBigEndianInt(16, packetId, box);
    System.arraycopy(mfuData.a, mfuData.b, box, 40, payloadLen);
    W_2 out = outputTrack;
    Objects.requireNonNull(out);
    out.b(box.length, new z_2(box));
    A_2 adj = timestampAdjuster;
    // The time is 0 until the adjuster has a base.
    long ts = adj.b() && adj.a != -9223372036854775807L
        ? adj.a(timestampUs, adj.b)
        : 0L;
    out.a(ts, 1, box.length, 0, null);
  }
}
