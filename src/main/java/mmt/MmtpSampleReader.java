/*
 * Reassembles MFU fragments for one asset into a growable buffer and, once a sample is complete,
 * routes it by asset type. Audio and NAL-unit streams go to a PacketSink when one is present,
 * subtitle data goes to trackOutput or is wrapped for metadataOutput, and any other type is
 * written with a 40-byte header to metadataOutput. consumeMfuPacket drives the pending-sample
 * state: fragment types start, continue or finish a sample whose header values must match across
 * fragments, and flushPendingSample clears that state on every path. Sample times come from
 * per-packet MPU timestamps and mappings in the AssetDescriptor, then from the Timestamp adjuster,
 * then from a local frame clock. seek and endStream clear state; endStream also closes the reader
 * so that later fragments are dropped.
 */
package mmt;

import android.util.LongSparseArray;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ParsableNalUnitBitArray;
import androidx.media3.extractor.TrackOutput;

import java.util.Arrays;

import memory.MemoryBudget;

import sink.PacketSink;

import timing.Timestamp;

public final class MmtpSampleReader {

  /**
   * isCompatible compares incoming descriptors against this one, and flushPendingSample dispatches
   * on its assetType.
   */
  public AssetDescriptor trackFormat;
  public final PacketSink payloadSink;
  public final TrackOutput trackOutput;
  public final TrackOutput metadataOutput;
  public final String trackId;
  public final MemoryBudget allocator;
  public final LanguageTrackOutput languageOutput;
  public final ParsableByteArray sampleBuffer;
  public final Timestamp timestampAdjuster;

  /**
   * Cleared only by endStream; while it is false, every fragment is dropped.
   */
  public boolean open;
  /** Set when the reader took a newer MP table's asset. */
  public boolean assetUpdated;
  /**
   * Set by the first fragment that consumeMfuPacket accepts. Readers with a sink or subtitle
   * output accept only a marked type 0 or 1 fragment first. seek and endStream clear it again.
   */
  public boolean started;
  public Format format;
  /**
   * The last accepted 32-bit sequence number for isInOrder; it is meaningful only while
   * hasSequence is true.
   */
  public long lastSequence;
  public boolean hasSequence;

  // Sample accumulation
  public long packetId;
  public long timestamp;
  public long pendingFirstValue;
  public long pendingSecondValue;
  public long pendingThirdValue;
  public long pendingFourthValue;
  public int pendingIntA;
  public int pendingIntB;
  public boolean hasPendingSample;
  public boolean pendingLongHeader;
  public boolean pendingMarker;
  public boolean sampleStarted;
  /**
   * These counters belong to the packetId passed to startSample and keep counting across flushes
   * of that packetId.
   */
  public long sampleSequence;
  public int frameCount;
  public int nalUnitCount;
  public boolean nalPending;

  // Timing
  public long accumulatedTime;
  public long clockPacketId;
  public int clockIndex;
  public boolean clockInitialized;

  public MmtpSampleReader(
      AssetDescriptor assetDescriptor,
      PacketSink payloadSink,
      TrackOutput trackOutput,
      TrackOutput metadataOutput,
      String trackId,
      Timestamp timestampAdjuster,
      MemoryBudget allocator,
      LanguageTrackOutput languageOutput) {
    this.trackFormat = assetDescriptor;
    this.payloadSink = payloadSink;
    this.trackOutput = trackOutput;
    this.metadataOutput = metadataOutput;
    this.trackId = trackId;
    this.timestampAdjuster = timestampAdjuster;
    this.allocator = allocator;
    this.languageOutput = languageOutput;
    this.open = true;
    this.sampleBuffer = new ParsableByteArray(0);
  }

  // --- Public methods ---

  public static boolean isCompatibleType(int type, int other) {
    if (type == other) {
      return true;
    }
    if ((type == 1751479857 || type == 1752589105)
        && (other == 1751479857 || other == 1752589105)) {
      return true;
    }
    if ((type == 1635148593 || type == 1635148595)
        && (other == 1635148593 || other == 1635148595)) {
      return true;
    }
    return (type == 1633775728
            || type == 1634953060
            || type == 1633773412)
        && (other == 1633775728
            || other == 1634953060
            || other == 1633773412);
  }

  /**
   * Trims target down to 32 entries by removing its lowest keys (LongSparseArray keeps keys
   * sorted). It then copies source entries from the highest key down, skipping keys target already
   * has, until target holds 32. Example: a target of 30 gains at most the two highest source keys
   * it lacks; a target of 40 keeps its top 32 and gains nothing.
   */
  public static void mergeSampleMaps(LongSparseArray source, LongSparseArray target) {
    while (target.size() > 32) {
      target.removeAt(0);
    }
    for (int i = source.size() - 1;
        i >= 0 && target.size() < 32;
        i--) {
      long key = source.keyAt(i);
      if (target.indexOfKey(key) < 0) {
        target.put(key, source.valueAt(i));
      }
    }
  }

  /**
   * Masking each byte with 255 stops sign extension. Example: bytes 00 00 01 FF give 511, and FF
   * FF FF FF gives -1.
   */
  public static int readBigEndianInt(byte[] data, int offset) {
    return ((data[offset] & 255) << 24)
        | ((data[offset + 1] & 255) << 16)
        | ((data[offset + 2] & 255) << 8)
        | (data[offset + 3] & 255);
  }

  public final boolean isCompatible(AssetDescriptor sample) {
    if (!isCompatibleType(trackFormat.assetType, sample.assetType)) {
      return false;
    }

    // Audio: once the audio info is known, stream parameters and sink use must match
    if (sample.assetType == 1836069985) {
      // Descriptors that still lack their audio or subtitle info are treated as compatible.
      if (!sample.hasAudioInfo) {
        return true;
      }
      AssetDescriptor tf = trackFormat;
      boolean sizesOk = tf.audioType == sample.audioType && tf.audioSubtype == sample.audioSubtype;
      boolean hasKeyframes = MmtpPacketWriter.isKeyFrame(sample);
      // If the incoming MPEG-4 descriptor carries no codec config but the current track already
      // has one, the current config counts toward the isKeyFrame result.
      if (sizesOk && MmtpPacketWriter.isMpeg4Audio(sample) && !sample.hasCodecConfig) {
        if (tf.codecConfig != null && tf.codecConfig.length > 0) {
          hasKeyframes = true;
        }
      }
      // A reader with a payload sink accepts only audio for which isKeyFrame is true, and a reader
      // without one accepts only audio for which it is false. Example: same type and subtype, no
      // new config, track already configured: compatible only when payloadSink is non-null.
      return sizesOk && (payloadSink != null) == hasKeyframes;
    } else if (sample.assetType == 1937010800) {
      // Subtitles: once the subtitle info is known, the subtitle output must match its support
      if (!sample.hasSubtitleInfo) {
        return true;
      }
      // A reader with a subtitle trackOutput matches only a descriptor with subtitleSupported set,
      // and a reader without one matches only a descriptor without it.
      return (trackOutput != null) == sample.subtitleSupported;
    }
    return true;
  }

  /**
   * Handles one MFU fragment from bytes up to dataEnd. Types 0 and 1 start a new sample, and types
   * 2 and 3 continue it. A dataEnd outside the payload's position..limit range drops the pending sample
   * without moving the payload.
   */
  public final void consumeMfuPacket(
      int mfuType,
      boolean hasExtendedHeader,
      long packetId,
      long timestamp,
      boolean marker,
      ParsableByteArray payload,
      int dataEnd) {
    // Validate bounds
    if (dataEnd < payload.position || dataEnd > payload.limit) {
      reset();
      return;
    }
    if (!open) {
      payload.O(dataEnd);
      reset();
      return;
    }
    if (payloadSink != null || trackOutput != null) {
      // Until a marked type 0 or 1 fragment arrives, readers with a sink or subtitle output skip
      // every fragment, so their output never starts mid-sample. Metadata-only readers start with
      // any fragment.
      if (!started && !(marker && (mfuType == 0 || mfuType == 1))) {
        payload.O(dataEnd);
        return;
      }
    }
    // The extended header needs 14 bytes and the short one 4; fewer bytes before dataEnd drops the
    // pending sample.
    int headerSize = hasExtendedHeader ? 14 : 4;
    if (payload.position > dataEnd - headerSize) {
      payload.O(dataEnd);
      reset();
      return;
    }
    // Values the chosen header form does not carry stay -1, so matchesPendingSample can compare
    // every field in either form.
    long seq = -1L;
    long f1 = -1L;
    long f2 = -1L;
    long f3 = -1L;
    int f4 = -1;
    int f5 = -1;
    if (hasExtendedHeader) {
      f1 = payload.D();
      f2 = payload.D();
      f3 = payload.D();
      f4 = payload.B();
      f5 = payload.B();
    } else {
      seq = payload.D();
    }
    if (!started) {
      started = true;
    }
    switch (mfuType) {
      case 0:
        // Single MFU: emit immediately
        reset();
        hasPendingSample = true;
        this.packetId = packetId;
        pendingFirstValue = seq;
        pendingSecondValue = f1;
        pendingThirdValue = f2;
        pendingFourthValue = f3;
        pendingIntA = f4;
        pendingIntB = f5;
        this.timestamp = timestamp;
        pendingLongHeader = hasExtendedHeader;
        pendingMarker = marker;
        appendToBuffer(dataEnd, payload);
        // flushPendingSample leaves nothing pending, so a type 2 or 3 fragment that follows no
        // longer matches.
        flushPendingSample();
        break;
      case 1:
        // First fragment of multi-fragment MFU
        reset();
        hasPendingSample = true;
        this.packetId = packetId;
        pendingFirstValue = seq;
        pendingSecondValue = f1;
        pendingThirdValue = f2;
        pendingFourthValue = f3;
        pendingIntA = f4;
        pendingIntB = f5;
        this.timestamp = timestamp;
        pendingLongHeader = hasExtendedHeader;
        pendingMarker = marker;
        appendToBuffer(dataEnd, payload);
        break;
      case 2:
        // Middle fragment - must match pending
        if (matchesPendingSample(
            hasExtendedHeader, packetId, seq, f1, f2, f3, f4, f5, timestamp, marker)) {
          appendToBuffer(dataEnd, payload);
        } else {
          payload.O(dataEnd);
          reset();
        }
        break;
      case 3:
        // Last fragment - must match pending
        if (matchesPendingSample(
            hasExtendedHeader, packetId, seq, f1, f2, f3, f4, f5, timestamp, marker)) {
          appendToBuffer(dataEnd, payload);
          flushPendingSample();
        } else {
          payload.O(dataEnd);
          reset();
        }
        break;
      default:
        // Any other fragment type discards the pending sample.
        reset();
        break;
    }
  }

  public final void appendToBuffer(int end, ParsableByteArray payload) {
    int size = end - payload.position;
    ParsableByteArray buf = sampleBuffer;
    int currentLen = buf.limit;
    // The check is written as a subtraction so that currentLen + size cannot overflow int. A
    // negative size or a total above 16 MiB drops the whole sample.
    if (size < 0 || currentLen > 16777216 - size) {
      payload.O(end);
      reset();
      return;
    }
    int required = currentLen + size;
    if (required > buf.data.length) {
      final int MAX_BUFFER = 16777216;
      final int MIN_BUFFER_SIZE = 1024;
      // Capacity doubles, but is at least 1024 bytes and at least what is needed, and never above
      // 16 MiB. Example: a 4096-byte array needing 5000 grows to 8192 and charges 4096 bytes; an
      // empty array needing 500 grows to 1024.
      int newSize = Math.min(MAX_BUFFER, Math.max(Math.max(buf.data.length * 2, MIN_BUFFER_SIZE), required));
      int expansion = newSize - buf.data.length;
      if (expansion < 0) {
        allocator.getClass();
        payload.O(end);
        reset();
        return;
      }
      int total = allocator.allocatedBytes;
      // Only the growth is charged to the allocator's allocatedBytes. Growth that would push the
      // total past 32 MiB drops the sample instead.
      if (expansion > 33554432 - total) {
        payload.O(end);
        reset();
        return;
      }
      allocator.allocatedBytes = total + expansion;
      byte[] newData = new byte[newSize];
      // Only the filled bytes up to currentLen are carried into the new array.
      System.arraycopy(buf.data, 0, newData, 0, currentLen);
      buf.M(newData, currentLen);
    }
    payload.readBytes(buf.data, buf.limit, size);
    buf.N(required);
  }

  /**
   * Arguments arrive in consumeMfuPacket's order: f1 is compared with the short-header value and
   * f2 to f6 with the extended values. The timestamp is not compared.
   */
  public final boolean matchesPendingSample(
      boolean useLong,
      long packetId,
      long f1,
      long f2,
      long f3,
      long f4,
      int f5,
      int f6,
      long timestamp,
      boolean marker) {
    if (!hasPendingSample
        || useLong != pendingLongHeader
        || packetId != this.packetId
        || f1 != pendingFirstValue
        || f2 != pendingSecondValue
        || f3 != pendingThirdValue
        || f4 != pendingFourthValue
        || f5 != pendingIntA
        || f6 != pendingIntB) {
      return false;
    }
    // On a match, the newest fragment's timestamp replaces the stored one, and a marker on any
    // fragment marks the whole sample.
    this.timestamp = timestamp;
    pendingMarker = pendingMarker | marker;
    return true;
  }

  public final void endStream() {
    // Returns at once when already closed. Clock and sample counters are kept here, unlike in
    // seek.
    if (!open) {
      return;
    }
    open = false;
    reset();
    started = false;
    hasSequence = false;
    if (payloadSink != null) {
      payloadSink.reset();
    }
  }

  /**
   * Drops only the pending sample; started, sequence, clock and counters are left for seek and
   * endStream to clear.
   */
  public final void reset() {
    hasPendingSample = false;
    ParsableByteArray buf = sampleBuffer;
    buf.O(0);
    buf.N(0);
  }

  public final void flushPendingSample() {
    try {
      // Nothing is written when no sample is pending or the buffer is empty; the outer finally
      // still runs reset.
      if (!hasPendingSample || sampleBuffer.limit == 0) {
        return;
      }
      hasPendingSample = false;
      sampleBuffer.O(0);
      try {
        // Audio and the four NAL-unit types go to the payload sink when one exists, subtitle data
        // is parsed by writeTimedPayload, and every other type, the grouped three included,
        // becomes a metadata sample.
        switch (trackFormat.assetType) {
          case 1836069985:
            if (payloadSink != null) {
              flushToSink();
            } else {
              writeMetadataSample();
            }
            break;
          case 1751479857:
          case 1752589105:
          case 1635148593:
          case 1635148595:
            if (payloadSink != null) {
              processNalUnits();
            } else {
              writeMetadataSample();
            }
            break;
          case 1937010800:
            writeTimedPayload();
            break;
          case 1633775728:
          case 1634953060:
          case 1633773412:
            writeMetadataSample();
            break;
          default:
            writeMetadataSample();
            break;
        }
      } catch (ParserException | RuntimeException e) {
        // Parse failures are only logged, so one malformed MFU costs one sample and the reader
        // keeps going.
        Log.w(
            "MmtpReader",
            "Discarding malformed MFU for packet_id " + trackFormat.assetId,
            e);
      } finally {
        sampleBuffer.O(0);
        sampleBuffer.N(0);
      }
    } finally {
      reset();
    }
  }

  public final void flushToSink() throws ParserException {
    if (payloadSink == null) {
      writeMetadataSample();
      return;
    }
    // LATM audio frames get a header with a 13-bit length, so larger frames are dropped
    boolean isLatm = trackFormat.audioType == 3 && trackFormat.audioSubtype == 17;
    if (isLatm && sampleBuffer.limit >= 8192) {
      return;
    }

    // startSample keeps its counters while packetId is unchanged, so frameCount++ gives the audio
    // frames of one packet the indices 0, 1, 2 for getSampleTimeUs.
    startSample();
    payloadSink.startSample(4, getSampleTimeUs(frameCount++));

    if (isLatm) {
      // Prepend an AudioSyncStream header: sync word and 13-bit frame length
      int size = sampleBuffer.limit;
      // Example: a 300-byte frame gets header bytes 86, 225 and 44, since 300 >> 8 is 1, which
      // goes into the low bits of 224, and the low byte of 300 is 44.
      byte[] wrapped = new byte[size + 3];
      wrapped[0] = 86;
      wrapped[1] = (byte) (224 | size >> 8);
      wrapped[2] = (byte) size;
      System.arraycopy(sampleBuffer.data, 0, wrapped, 3, size);
      payloadSink.consume(new ParsableByteArray(wrapped));
    } else {
      payloadSink.consume(sampleBuffer);
    }
    payloadSink.outputSample();
  }

  public final void writeMetadataSample() {
    TrackOutput output = metadataOutput;
    if (output == null) {
      return;
    }
    // The copy starts at the buffer's read position and follows the header that writeHeader builds
    // with flags 0.
    int payloadLen = sampleBuffer.a();
    int outLen = payloadLen + 40;
    byte[] output40 = new byte[outLen];
    writeHeader(output40, 0);
    System.arraycopy(sampleBuffer.data, sampleBuffer.position, output40, 40, payloadLen);
    // Subtitle data is stamped with getCurrentTimeUs, and every other type with the time of the
    // packet's first sample.
    long ts = trackFormat.assetType == 1937010800 ? getCurrentTimeUs() : getSampleTimeUs(0);
    output.sampleData(new ParsableByteArray(output40), outLen);
    output.a(ts, 1, outLen, 0, null);
  }

  public final void writeTimedPayload() {
    // Parse timed text box
    if (sampleBuffer.a() < 5) {
      return;
    }
    int pos = sampleBuffer.position;
    // The upper four bits of byte 4 choose the path: 0 sends the text to trackOutput, and any
    // other value wraps it for metadataOutput. With 0 and no supported subtitle output, the whole
    // buffer goes out as metadata.
    int border = sampleBuffer.data[pos + 4] >> 4 & 15;
    TrackOutput output = trackOutput;
    if (border == 0 && (output == null || !trackFormat.subtitleSupported)) {
      writeMetadataSample();
      return;
    }
    sampleBuffer.P(2);
    int startOffset = sampleBuffer.B();
    int endOffset = sampleBuffer.B();
    int flags = sampleBuffer.B();
    // Flag bit 8 selects a 4-byte length instead of a 2-byte one, and bit 4 announces an offset
    // table. Example: flags 12 sets both.
    boolean useLongDuration = (flags & 8) != 0;
    boolean hasOffsets = (flags & 4) != 0;
    int needed = useLongDuration ? 4 : 2;
    if (sampleBuffer.a() < needed) {
      // On any shortfall, a sample with a nonzero border value is rewound to its start and written
      // whole as metadata, while a zero one is dropped.
      if (border != 0) {
        sampleBuffer.O(pos);
        writeMetadataSample();
      }
      return;
    }
    long duration = useLongDuration ? sampleBuffer.D() : sampleBuffer.I();
    if (startOffset == 0 && endOffset > 0 && hasOffsets) {
      // The offset table is skipped only when startOffset is 0. Each entry takes 5 bytes in the
      // long form and 3 in the short form. Example: endOffset 2 in the long form skips 10 bytes.
      int skipAmount = endOffset * (useLongDuration ? 5 : 3);
      if (skipAmount > sampleBuffer.a()) {
        if (border != 0) {
          sampleBuffer.O(pos);
          writeMetadataSample();
        }
        return;
      }
      sampleBuffer.P(skipAmount);
    }
    // The length read earlier becomes the number of bytes emitted, so it must fit in the remaining
    // data and in an int.
    if (duration > sampleBuffer.a() || duration > 2147483647L) {
      if (border != 0) {
        sampleBuffer.O(pos);
        writeMetadataSample();
      }
      return;
    }
    int sampleSize = (int) duration;
    if (border != 0) {
      TrackOutput meta = metadataOutput;
      if (meta != null) {
        // The header is 52 bytes: 40 from writeHeader with flag 16 set, then the border value,
        // startOffset and endOffset as big-endian ints.
        byte[] output52 = new byte[sampleSize + 52];
        writeHeader(output52, 16);
        MmtpPacketWriter.writeBigEndianInt(40, border, output52);
        MmtpPacketWriter.writeBigEndianInt(44, startOffset, output52);
        MmtpPacketWriter.writeBigEndianInt(48, endOffset, output52);
        System.arraycopy(sampleBuffer.data, sampleBuffer.position, output52, 52, sampleSize);
        long ts = getCurrentTimeUs();
        meta.sampleData(new ParsableByteArray(output52), output52.length);
        meta.a(ts, 1, output52.length, 0, null);
      }
    } else {
      output.b(sampleSize, sampleBuffer);
      long ts = getCurrentTimeUs();
      trackOutput.a(ts, 1, sampleSize, 0, null);
    }
  }

  public final void processNalUnits() throws ParserException {
    byte[] data = sampleBuffer.data;
    int len = sampleBuffer.limit;
    // Validate length-prefixed NAL units
    int pos = 0;
    boolean valid = true;
    while (pos < len) {
      if (pos > len - 4) {
        valid = false;
        break;
      }
      int nalLen = readBigEndianInt(data, pos);
      if (nalLen <= 0 || nalLen > len - pos - 4) {
        valid = false;
        break;
      }
      pos += nalLen + 4;
    }
    int nalCount = -1;
    if (valid) {
      startSample();
      // Count access units from access unit delimiters and first slices
      pos = 0;
      boolean foundSlice = false;
      while (pos < len) {
        int nalLen = readBigEndianInt(data, pos);
        int rbspStart = pos + 4;
        int nalEnd = rbspStart + nalLen;
        pos = nalEnd;
        boolean isFirstSlice = false;
        int nalType;
        if (trackFormat.assetType == 1751479857 || trackFormat.assetType == 1752589105) {
          // For this pair the type comes from bits 1 to 6 of the first header byte, and for types
          // up to 31 the top bit of the third byte marks a first slice.
          nalType = data[rbspStart] >> 1 & 63;
          if (nalType <= 31 && nalLen >= 3) {
            int firstByte = data[rbspStart + 2];
            isFirstSlice = (firstByte & 128) != 0;
          }
          if (nalType == 35 && !foundSlice) {
            nalUnitCount++;
            nalPending = true;
          } else {
            if (!isFirstSlice) {
              // Units that are neither a leading delimiter nor a first slice leave foundSlice
              // unchanged.
              continue;
            }
            if (!foundSlice && !nalPending) {
              nalUnitCount++;
            }
            nalPending = false;
          }
        } else {
          // For the other types the type is the low five bits, and only types 1 to 5 are checked
          // with ParsableNalUnitBitArray for a first slice.
          nalType = data[rbspStart] & 31;
          if (nalType >= 1 && nalType <= 5 && nalEnd > rbspStart + 1) {
            ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(data, rbspStart, nalEnd);
            reader.r(8);
            isFirstSlice = reader.h() && reader.l() == 0;
          }
          if (nalType == 9 && !foundSlice) {
            nalUnitCount++;
            nalPending = true;
          } else {
            if (!isFirstSlice) {
              continue;
            }
            if (!foundSlice && !nalPending) {
              nalUnitCount++;
            }
            nalPending = false;
          }
        }
        foundSlice = true;
      }
      // A count still at -1 becomes index 0.
      nalCount = Math.max(nalUnitCount, 0);
    }

    // Write to sink with start code prefix
    if (payloadSink == null || nalCount == -1) {
      return;
    }
    int writePos = 0;
    // Start codes overwrite the length prefixes in place; both are 4 bytes, so offsets and the
    // buffer length stay the same.
    while (writePos < len) {
      if (writePos > len - 4) {
        return;
      }
      int nalLen = readBigEndianInt(data, writePos);
      if (nalLen <= 0 || nalLen > len - writePos - 4) {
        return;
      }
      // Replace length prefix with 00 00 00 01
      data[writePos] = 0;
      data[writePos + 1] = 0;
      data[writePos + 2] = 0;
      data[writePos + 3] = 1;
      writePos += nalLen + 4;
    }
    sampleBuffer.O(0);
    // The sample time uses the access-unit index nalCount, and pendingMarker chooses between the
    // two start flags.
    payloadSink.startSample(pendingMarker ? 6 : 4, getSampleTimeUs(nalCount));
    payloadSink.consume(sampleBuffer);
    payloadSink.outputSample();
  }

  // --- Helper methods ---

  public final void startSample() {
    // Counters are reset only when packetId differs from the last started one, so several flushes
    // of one packet share frameCount and nalUnitCount.
    if (sampleStarted && sampleSequence == packetId) {
      return;
    }
    sampleStarted = true;
    sampleSequence = packetId;
    frameCount = 0;
    nalUnitCount = -1;
    nalPending = false;
  }

  public final void outputFormat() {
    TrackOutput output = trackOutput;
    if (output == null || !trackFormat.subtitleSupported) {
      return;
    }
    Format.Builder fb = new Format.Builder();
    fb.id = trackId;
    fb.containerMimeType = MimeTypes.normalizeMimeType("video/mmt-tlv");
    fb.sampleMimeType = MimeTypes.normalizeMimeType("application/ttml+xml");
    fb.language = trackFormat.language;
    fb.label = trackFormat.superimpose ? "Superimpose" : "Caption";
    fb.roleFlags = 64;
    int scale = trackFormat.resolutionShift;
    // Dimensions are 1920 by 1080 shifted by resolutionShift; example: 1 gives 3840 by 2160.
    fb.width = 1920 << scale;
    fb.height = 1080 << scale;
    Format fmt = new Format(fb);
    // format and the output call change only when the new Format differs from the stored one.
    if (!fmt.equals(format)) {
      format = fmt;
      output.c(fmt);
    }
  }

  public final long advanceClock(int n) {
    // Adds one frame duration each time the (packetId, n) pair changes after the first call,
    // whatever the gap in n. Repeated calls with the same pair return the same value.
    if (!clockInitialized
        || packetId != clockPacketId
        || n != clockIndex) {
      if (clockInitialized) {
        long delta;
        int fps = trackFormat.sampleRate;
        if (fps > 0) {
          // With a sample rate, the step is 1024 samples in microseconds. Example: 48000 Hz gives
          // 21333 µs. Without any rate, the fallbacks are 21333 µs for audio and 33333 µs
          // otherwise.
          delta = 1024000000L / fps;
        } else {
          int units = trackFormat.frameRateNumerator;
          if (units > 0) {
            int period = trackFormat.frameRateDenominator;
            if (period > 0) {
              // Example: 30000/1001 frames per second give 33366 µs.
              delta = (long) period * 1000000L / units;
            } else {
              delta = trackFormat.assetType == 1836069985 ? 21333L : 33333L;
            }
          } else {
            delta = trackFormat.assetType == 1836069985 ? 21333L : 33333L;
          }
        }
        accumulatedTime += delta;
      }
      clockPacketId = packetId;
      clockIndex = n;
      clockInitialized = true;
    }
    return accumulatedTime;
  }

  public final long getCurrentTimeUs() {
    Timestamp adj = timestampAdjuster;
    // The descriptor's own reference time takes precedence, then the adjuster, and advanceClock(0)
    // comes last.
    if (trackFormat.hasReferenceTime) {
      if (adj.hasReferenceTime()) {
        adj.adjust(timestamp, adj.referenceTime);
      }
      // Example: a high word of 2208988801 and a low word of 2147483648 give 1500000 µs.
      long raw = trackFormat.referenceTime;
      // NTP timestamp to microseconds since the Unix epoch
      long us = (raw & 4294967295L) * 1000000L / 4294967296L
          + ((raw >>> 32) - 2208988800L) * 1000000L;
      // The first converted time becomes the baseTime, so outputs start at 0. The sentinel
      // value means no base yet.
      if (adj.baseTime == C.TIME_UNSET) {
        adj.baseTime = us;
      }
      return us - adj.baseTime;
    }
    if (adj.hasReferenceTime()) {
      return adj.adjust(timestamp, adj.referenceTime);
    }
    return advanceClock(0);
  }

  public final long getSampleTimeUs(int n) {
    // Sources are tried in order: the packet's MPU timestamp with its sample mapping, then the MPU
    // timestamp alone for extended-header samples with a metadata output, then the adjuster, then
    // the local clock.
    Long tsEntry = (Long) trackFormat.mpuTimestamps.get(packetId);
    PacketMapping mapping = (PacketMapping) trackFormat.packetMappings.get(packetId);
    long sampleDuration = C.TIME_UNSET;
    // Duration mode 0 means one constant duration for every sample, taken from the frame rate or,
    // for audio type 3 with a sample rate, from 1024 samples. A zero result or no rate leaves
    // TIME_UNSET, which disables the mapping path.
    if (mapping != null && mapping.durationMode == 0) {
      AssetDescriptor track = trackFormat;
      int unitsPerSecond = track.frameRateNumerator;
      if (unitsPerSecond > 0 && track.frameRateDenominator > 0) {
        // Constant duration in timescale units. Example: timescale 90000 at 30000/1001 frames per
        // second gives 3003.
        sampleDuration = track.timescale * (long) track.frameRateDenominator / unitsPerSecond;
        if (sampleDuration <= 0L) {
          sampleDuration = C.TIME_UNSET;
        }
      } else if (track.audioType == 3 && track.sampleRate > 0) {
        // Example: timescale 48000 at 48000 Hz gives 1024.
        sampleDuration = track.timescale * 1024L / track.sampleRate;
        if (sampleDuration <= 0L) {
          sampleDuration = C.TIME_UNSET;
        }
      }
    }
    Timestamp adj = timestampAdjuster;
    if (tsEntry != null
        && mapping != null
        && trackFormat.timescale > 0
        && n >= 0
        && n < mapping.presentationOffsets.length
        && (mapping.durationMode != 0 || sampleDuration != C.TIME_UNSET)) {
      // Sample n sits at -decodeTimeOffset plus the durations of samples 0 to n-1 plus its own
      // presentation offset, scaled from timescale units to µs. Example: timescale 90000, constant
      // 3003, no decode offset, n 2 with offset 3003 give 9009 units, or 100100 µs added to the
      // MPU time.
      long offset = -mapping.decodeTimeOffset;
      for (int i = 0; i < n; i++) {
        offset += mapping.durationMode == 0 ? sampleDuration : mapping.sampleDurations[i];
      }
      offset = (offset + mapping.presentationOffsets[n]) * 1000000L / trackFormat.timescale;
      long ts = tsEntry;
      // NTP timestamp to microseconds since the Unix epoch
      long result = (ts & 4294967295L) * 1000000L / 4294967296L
          + ((ts >>> 32) - 2208988800L) * 1000000L + offset;
      if (adj.baseTime == C.TIME_UNSET) {
        adj.baseTime = result;
      }
      return result - adj.baseTime;
    }
    if (pendingLongHeader && metadataOutput != null && tsEntry != null) {
      long ts = tsEntry;
      long us = (ts & 4294967295L) * 1000000L / 4294967296L
          + ((ts >>> 32) - 2208988800L) * 1000000L;
      if (adj.baseTime == C.TIME_UNSET) {
        adj.baseTime = us;
      }
      return us - adj.baseTime;
    }
    if (adj.hasReferenceTime()) {
      return adj.adjust(timestamp, adj.referenceTime);
    }
    return advanceClock(n);
  }

  public final boolean isInOrder(long seq) {
    // Sequence numbers are 32-bit and wrap. last + 1 modulo 2^32 is in order; a forward jump under
    // 2^31 is accepted but drops the pending sample; a repeat or a backward step is rejected.
    // Example: last 4294967295 and seq 0 are in order, last 10 and seq 15 reset, last 10 and seq 9
    // give false.
    if (!hasSequence) {
      hasSequence = true;
      lastSequence = seq;
      return true;
    } else if (seq == (lastSequence + 1L & 4294967295L)) {
      lastSequence = seq;
      return true;
    } else if ((seq - lastSequence & 4294967295L) != 0L
        && (seq - lastSequence & 4294967295L) < 2147483648L) {
      lastSequence = seq;
      reset();
      return true;
    } else {
      return false;
    }
  }

  public final void seek() {
    // Clears all position-bound state, including started, so output resumes at the next accepted
    // start fragment. open and the stored Format are kept.
    PacketSink sink = payloadSink;
    if (sink != null) {
      sink.reset();
    }
    reset();
    hasSequence = false;
    accumulatedTime = 0L;
    clockInitialized = false;
    sampleStarted = false;
    started = false;
  }

  public final void applyAsset(AssetDescriptor receivedTrack) {
    PacketSink sink = payloadSink;
    // Only a Mpeg4AudioSink is updated, and trackFormat is left as it is. Arrays.equals treats two
    // null configs as equal, so a new Format is built with createFormat only when the bytes really
    // change and the sink has an output.
    if (!(sink instanceof Mpeg4AudioSink)) {
      return;
    }
    Mpeg4AudioSink reader = (Mpeg4AudioSink) sink;
    byte[] newData = receivedTrack.codecConfig;
    if (!Arrays.equals(reader.codecData, newData)) {
      reader.codecData = newData;
      TrackOutput o = reader.output;
      if (o != null) {
        Format f = reader.createFormat();
        o.c(f);
      }
    }
  }

  public final void writeHeader(byte[] data, int flags) {
    // Bytes 0 to 39 hold the asset type, the asset id, the low 32 bits of packetId, and the
    // caller's flags with bit 0 set for the extended header. They then hold either the
    // short-header value at 16 or the five extended values at 20 to 36, with the other slots zero.
    MmtpPacketWriter.writeBigEndianInt(0, trackFormat.assetType, data);
    MmtpPacketWriter.writeBigEndianInt(4, trackFormat.assetId, data);
    MmtpPacketWriter.writeBigEndianInt(8, (int) packetId, data);
    MmtpPacketWriter.writeBigEndianInt(12, flags | (pendingLongHeader ? 1 : 0), data);
    MmtpPacketWriter.writeBigEndianInt(16, pendingLongHeader ? 0 : (int) pendingFirstValue, data);
    MmtpPacketWriter.writeBigEndianInt(20, pendingLongHeader ? (int) pendingSecondValue : 0, data);
    MmtpPacketWriter.writeBigEndianInt(24, pendingLongHeader ? (int) pendingThirdValue : 0, data);
    MmtpPacketWriter.writeBigEndianInt(28, pendingLongHeader ? (int) pendingFourthValue : 0, data);
    MmtpPacketWriter.writeBigEndianInt(32, pendingLongHeader ? pendingIntA : 0, data);
    MmtpPacketWriter.writeBigEndianInt(36, pendingLongHeader ? pendingIntB : 0, data);
  }
}
