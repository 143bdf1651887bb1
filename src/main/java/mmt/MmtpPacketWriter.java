/*
 * Decides which asset descriptors are complete enough to output and which of them need a payload
 * sink, and wraps an MFU payload into a single key-frame sample. The static checks are shared with
 * MmtpSampleReader, whose isCompatible calls isKeyFrame and isMpeg4Audio. An instance copies one
 * payload behind a 40-byte header and writes it to sampleOutput, which must be assigned first.
 * writeBigEndianInt also builds the reader's headers.
 */
package mmt;

import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.Objects;

import memory.MemoryBudget;

import timing.Timestamp;

import tracks.TrackIdAllocator;

public final class MmtpPacketWriter {

  /**
   * An asset type other than audio or subtitles always passes. Example: an audio descriptor with
   * hasAudioInfo set, which isMpeg4Audio accepts, and a zero-length codecConfig returns false.
   */
  public static boolean shouldWriteSample(AssetDescriptor sample) {
    // Audio: require the audio info
    if (sample.assetType == 1836069985 && !sample.hasAudioInfo) {
      return false;
    }
    // Raw MPEG-4 audio: require codec config
    if (isMpeg4Audio(sample)) {
      byte[] codecData = sample.codecConfig;
      if (codecData == null || codecData.length == 0) {
        return false;
      }
    }
    // Subtitles: require the subtitle info
    return sample.assetType != 1937010800 || sample.hasSubtitleInfo;
  }

  public static boolean isMpeg4Audio(AssetDescriptor desc) {
    return desc.assetType == 1836069985
        && desc.audioSubtype == 28
        && (desc.audioType == 3 || desc.audioType == 4);
  }

  /**
   * Returns true only for the audio type 3 / subtype 17 pair, which flushToSink treats as LATM, or
   * for MPEG-4 audio that carries codec config. Every other descriptor, including any non-audio
   * one, gives false. MmtpSampleReader.isCompatible compares this result with whether the reader
   * owns a payload sink.
   */
  public static boolean isKeyFrame(AssetDescriptor desc) {
    if (desc.assetType != 1836069985) {
      return false;
    }
    if (desc.audioType == 3 && desc.audioSubtype == 17) {
      return true;
    }
    if (isMpeg4Audio(desc)) {
      byte[] data = desc.codecConfig;
      return data != null && data.length > 0;
    }
    return false;
  }

  /**
   * Writes the most significant byte first at pos to pos+3, so data needs at least pos + 4 bytes
   * or the write throws ArrayIndexOutOfBoundsException. Example: value 258 at pos 0 gives 00 00 01
   * 02.
   */
  public static void writeBigEndianInt(int pos, int value, byte[] data) {
    data[pos] = (byte) (value >> 24);
    data[pos + 1] = (byte) (value >> 16);
    data[pos + 2] = (byte) (value >> 8);
    data[pos + 3] = (byte) value;
  }

  public final Timestamp timestampTracker;
  public final MmtSignalingParser packetBuffer = new MmtSignalingParser();
  public final SparseArray streams = new SparseArray<>();
  public final MemoryBudget memoryBudget;
  public final TrackIdAllocator trackIdGenerator;

  public String sampleFormatId;
  public ExtractorOutput output;
  public TrackOutput sampleOutput;
  public boolean hasFormat;

  public MmtpPacketWriter(
      int trackId, Timestamp timestamp) {
    trackIdGenerator = new TrackIdAllocator(trackId, trackId << 16, 1);
    timestampTracker = timestamp;
    memoryBudget = new MemoryBudget();
  }

  /**
   * sampleOutput must be set before this is called, or requireNonNull throws.
   */
  public final void handleSampleHeader(
      int packetId,
      int mfuFlags,
      int trackId,
      long timestampUs,
      long presentationTimeUs,
      ParsableByteArray mfuData) {
    // Write a 40-byte header tagged 'mmtp' followed by the payload
    int payloadLen = mfuData.bytesLeft();
    // Only bytes 0 to 19 of the header are filled, bytes 20 to 39 stay zero, and the payload
    // starts at 40. Example: a 100-byte payload gives a 140-byte sample.
    int totalSize = payloadLen + 40;
    byte[] box = new byte[totalSize];
    writeBigEndianInt(0, 1835889776, box);
    writeBigEndianInt(4, trackId, box);
    // The int cast keeps only the low 32 bits of presentationTimeUs.
    writeBigEndianInt(8, (int) presentationTimeUs, box);
    // mfuFlags is shifted up one bit and bit 3 is set. Example: mfuFlags 1 gives 10.
    writeBigEndianInt(12, mfuFlags << 1 | 8, box);
    writeBigEndianInt(16, packetId, box);
    // The copy reads mfuData's backing array directly, so its position field is not moved.
    System.arraycopy(mfuData.data, mfuData.position, box, 40, payloadLen);
    TrackOutput out = sampleOutput;
    Objects.requireNonNull(out);
    out.sampleData(new ParsableByteArray(box), box.length);
    Timestamp adj = timestampTracker;
    // The time is adjusted only when the tracker has a reference time and its baseTime is set;
    // until then every sample is stamped 0.
    long ts = adj.hasReferenceTime() && adj.baseTime != C.TIME_UNSET
        ? adj.adjust(timestampUs, adj.referenceTime)
        : 0L;
    out.sampleMetadata(ts, C.BUFFER_FLAG_KEY_FRAME, box.length, 0, null);
  }
}
