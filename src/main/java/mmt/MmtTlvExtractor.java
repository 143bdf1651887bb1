/*
 * Demultiplexes a stream of TLV packets, each a 0x7F sync byte, a type byte and a 16-bit payload
 * length followed by the payload. Each read call locates or confirms sync with findSyncOffset,
 * consumes one packet, and either writes the raw signalling payload (type 254) to one metadata
 * track or unwraps IPv4, IPv6 or header-compressed UDP and passes the inner bytes, under a numeric
 * id, through dispatchPacket. That step sends time packets to parseTimestampPacket and MMTP
 * packets to processPacket, which keeps one MmtpPacketWriter per id and creates, updates or ends
 * per-asset MmtpSampleReader instances from parsed signalling messages. The learned id modes,
 * address templates, writers and the shared Timestamp persist across calls; init must run before
 * read, seek clears per-stream progress, and endTracks is called once, either when every writer
 * with assets is ready or in finish.
 */
package mmt;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleTranscodingExtractorOutput;

import codec.CodecConfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import formats.TrackFormats;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import memory.MemoryBudget;

import sink.AvcPacketSink;
import sink.HevcPacketSink;
import sink.LatmPacketSink;
import sink.PacketSink;

import timing.Timestamp;

import tracks.TrackIdAllocator;

public final class MmtTlvExtractor implements Extractor {
  /**
   * Unseekable map with unknown duration, handed to the output in init so no seeking is ever
   * offered.
   */
  public static final SeekMap.Unseekable UNSET_TIMESTAMP =
      new SeekMap.Unseekable(C.TIME_UNSET);

  /**
   * Subtitle parser factory, used only when wrapOutput is true to build the transcoding wrapper in
   * init.
   */
  public final SubtitleParser.Factory source;
  /**
   * True when bit 0 of the constructor flags is clear.
   */
  public final boolean wrapOutput;
  /**
   * Holds the 4-byte TLV header: filled by a peek to confirm sync and then by the real read of the
   * packet header.
   */
  public final ParsableByteArray headerBuffer;
  /**
   * Reused for every TLV payload; it only grows, so its capacity is the largest payload seen so
   * far or more.
   */
  public final ParsableByteArray payloadBuffer;
  /**
   * Peek window scanned by findSyncOffset; its full length bounds how far one search can look
   * ahead.
   */
  public final byte[] searchBuffer;
  /**
   * Shared with every MmtpPacketWriter created in processPacket and fed by parseTimestampPacket;
   * base and reference times start unset, as after seek.
   */
  public final Timestamp timestamps;

  /**
   * MmtpPacketWriter per packet id, where the id is a compressed-header context id or a template
   * id from 4096 upward; processPacket caps it at 8 entries.
   */
  public final SparseArray streams;
  /**
   * Per-id mode: 0 or absent means not yet classified, 1 MMTP, 2 time packets, 3 a non-UDP header
   * seen in setPacketType, which dispatchPacket then ignores.
   */
  public final SparseIntArray packetModes;
  /**
   * HeaderTemplate per distinct UDP flow seen in handleCompressedHeader, at most 8; the list index
   * plus 4096 is the flow's id.
   */
  public final ArrayList headerTemplates;

  public ExtractorOutput extractorOutput;
  public ExtractorOutput wrappedOutput;
  /**
   * Single metadata track that receives type 254 samples and, through writers, raw asset samples.
   */
  public TrackOutput sampleOutput;
  /**
   * True once a sync position is known; cleared when a header fails the check or on seek, which
   * forces a rescan.
   */
  public boolean synced;
  /**
   * Set by findSyncOffset when the peek hits the end, and by read when the confirming peek fails.
   */
  public boolean endOfInput;
  /**
   * Guards endTracks so it runs at most once, whether from read or finish.
   */
  public boolean tracksEnded;
  /**
   * Makes finish run only once.
   */
  public boolean flushing;
  /**
   * Counter written into each type 254 sample header; only its low 32 bits are stored.
   */
  public long sequenceNumber;

  public MmtTlvExtractor(
      SubtitleParser.Factory source, int flags) {
    this.source = source;
    // Bit 0 set in flags disables the subtitle transcoding wrapper.
    wrapOutput = (flags & 1) == 0;
    headerBuffer = new ParsableByteArray(4);
    payloadBuffer = new ParsableByteArray(0);
    searchBuffer = new byte[131082];
    streams = new SparseArray<>();
    packetModes = new SparseIntArray();
    headerTemplates = new ArrayList<>();
    // Base and reference times begin unset, the same state seek restores.
    Timestamp timestamp = new Timestamp(0);
    timestamp.baseTime = C.TIME_UNSET;
    timestamp.referenceTime = C.TIME_UNSET;
    this.timestamps = timestamp;
  }

  /**
   * Accepts only when the 12 fixed bytes that processPacket reads are present and the top two bits
   * of the first byte are zero, which processPacket also requires; the position is not moved.
   */
  public static boolean isPlausibleHeader(ParsableByteArray data) {
    int position = data.getPosition();
    if (data.bytesLeft() < 12) {
      return false;
    }
    return (data.getData()[position] & 0xC0) == 0;
  }

  /**
   * Needs offset + 1 in bounds; for example 7F 03 passes, while 7F 04 or 7E 03 fail.
   */
  public static boolean isMmtSync(byte[] data, int offset) {
    if ((data[offset] & 0xFF) == 0x7F) {
      int packetType = data[offset + 1] & 0xFF;
      return packetType == 0
          || packetType == 1
          || packetType == 2
          || packetType == 3
          || packetType == 254
          || packetType == 255;
    }
    return false;
  }

  /**
   * Big-endian: bytes 12 34 56 78 give 0x12345678; a first byte of 0x80 or above yields a negative
   * int.
   */
  public static int readInt(byte[] data, int offset) {
    int high = (data[offset] & 0xFF) << 24
        | (data[offset + 1] & 0xFF) << 16
        | (data[offset + 2] & 0xFF) << 8;
    return data[offset + 3] & 0xFF | high;
  }

  /**
   * The low word is masked so its sign bit does not fill the high half; without the mask a low
   * word of 0x80000000 would turn the high 32 bits into all ones.
   */
  public static long readLong(byte[] data, int offset) {
    long high = (long) readInt(data, offset) << 32;
    return readInt(data, offset + 4) & 0xFFFFFFFFL | high;
  }

  /**
   * Big-endian store of the low 32 bits of value; note the argument order offset, value, array.
   */
  public static void writeInt(int offset, int value, byte[] data) {
    data[offset] = (byte) (value >> 24);
    data[offset + 1] = (byte) (value >> 16);
    data[offset + 2] = (byte) (value >> 8);
    data[offset + 3] = (byte) value;
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    return findSyncOffset(input) >= 0;
  }

  @Override
  public void init(ExtractorOutput output) {
    this.extractorOutput = output;
    this.wrappedOutput =
        wrapOutput ? new SubtitleTranscodingExtractorOutput(output, source) : output;
    this.sampleOutput =
        wrappedOutput.track(2130706432, C.TRACK_TYPE_METADATA);
    Format.Builder sampleOutputFormat = new Format.Builder();
    sampleOutputFormat.setId("mmt-data");
    sampleOutputFormat.setContainerMimeType("video/mmt-tlv");
    sampleOutputFormat.setSampleMimeType("application/x-mmt-data");
    TrackFormats.output(sampleOutputFormat, sampleOutput);
    output.seekMap(UNSET_TIMESTAMP);
  }

  @Override
  public void seek(long position, long timeUs) {
    synced = false;
    flushing = false;
    packetModes.clear();
    headerTemplates.clear();
    timestamps.baseTime = C.TIME_UNSET;
    timestamps.referenceTime = C.TIME_UNSET;
    for (int i = 0; i < streams.size(); i++) {
      MmtpPacketWriter stream = (MmtpPacketWriter) streams.valueAt(i);
      MmtSignalingParser parser = stream.packetBuffer;
      parser.fragments.clear();
      parser.hasTimestamp = false;
      parser.timestamp = 0L;
      parser.parseState = 0;
      for (int j = 0; j < parser.assets.size(); j++) {
        AssetDescriptor asset = (AssetDescriptor) parser.assets.get(j);
        asset.mpuTimestamps.clear();
        asset.packetMappings.clear();
        asset.hasReferenceTime = false;
        asset.referenceTime = 0L;
      }
      for (int j = 0; j < stream.streams.size(); j++) {
        ((MmtpSampleReader) stream.streams.valueAt(j)).seek();
      }
    }
    if (wrappedOutput instanceof SubtitleTranscodingExtractorOutput) {
      ((SubtitleTranscodingExtractorOutput) wrappedOutput).resetSubtitleParsers();
    }
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    Preconditions.checkNotNull(extractorOutput);
    Preconditions.checkNotNull(wrappedOutput);

    boolean validSync = synced;
    boolean peekFailed = false;
    // While synced, the next 4 bytes are only peeked to confirm a sync header; a mismatch falls
    // through to a fresh scan instead of consuming bytes.
    if (synced) {
      try {
        // With end-of-input allowed, false means a clean end before any byte.
        if (!input.peekFully(headerBuffer.getData(), 0, 4, true)) {
          endOfInput = true;
          peekFailed = true;
        } else {
          validSync = isMmtSync(headerBuffer.getData(), 0);
          if (!validSync) {
            synced = false;
          }
        }
      } catch (EOFException e) {
        endOfInput = true;
        peekFailed = true;
      } finally {
        // Resetting the peek here lets the later readFully start at the packet header.
        input.resetPeekPosition();
      }
    }
    if (peekFailed) {
      finish();
      return RESULT_END_OF_INPUT;
    }
    if (!validSync) {
      // When no sync is found and input continues, 65539 bytes are dropped and the next call scans
      // the following window; once input has ended nothing more can be found, so buffered data is
      // flushed.
      int skip = findSyncOffset(input);
      if (skip < 0) {
        if (endOfInput) {
          finish();
          return RESULT_END_OF_INPUT;
        }
        input.skip(65539);
        return RESULT_CONTINUE;
      }
      if (skip > 0) {
        input.skipFully(skip);
      }
      synced = true;
    }
    // False only when the input ends exactly at a packet boundary.
    if (!input.readFully(headerBuffer.getData(), 0, 4, true)) {
      finish();
      return RESULT_END_OF_INPUT;
    }
    headerBuffer.setPosition(0);
    int sync = headerBuffer.readUnsignedByte();
    int packetType = headerBuffer.readUnsignedByte();
    int payloadLength = headerBuffer.readUnsignedShort();
    // A bad header has already been consumed, so clearing synced makes the next call scan from
    // just after these 4 bytes.
    if (sync != 0x7F || !(packetType == 0
        || packetType == 1
        || packetType == 2
        || packetType == 3
        || packetType == 254
        || packetType == 255)) {
      synced = false;
      return RESULT_CONTINUE;
    }

    byte[] buffer = payloadBuffer.getData();
    // Growth to at least double: capacity 188 and a 200-byte payload give 376; otherwise only
    // position and limit are reset and the old bytes are overwritten.
    if (payloadLength > buffer.length) {
      payloadBuffer.reset(new byte[Math.max(buffer.length * 2, payloadLength)], payloadLength);
    } else {
      payloadBuffer.setPosition(0);
      payloadBuffer.setLimit(payloadLength);
    }
    ParsableByteArray payload = payloadBuffer;
    if (payloadLength != 0) {
      // A truncated payload ends the stream after flushing.
      try {
        input.readFully(payload.getData(), 0, payloadLength);
        payload.setPosition(0);
      } catch (EOFException e) {
        finish();
        return RESULT_END_OF_INPUT;
      }
    }

    switch (packetType) {
      case 1: {
        // IPv4 packet carrying UDP.
        int start = payload.getPosition();
        if (payload.bytesLeft() < 20) break;
        byte[] ip = payload.getData();
        byte firstByte = ip[start];
        // Version from the high nibble and header length from the low nibble times 4, so a first
        // byte of 0x45 means version 4 and a 20-byte header.
        int header = (firstByte & 0x0F) * 4;
        int totalLength = ((ip[start + 2] & 0xFF) << 8)
            | (ip[start + 3] & 0xFF);
        // The 0x3F mask covers the more-fragments flag and the offset bits, so any fragment is
        // rejected; protocol byte 17 selects UDP.
        int fragOffset = ((ip[start + 6] & 0x3F) << 8)
            | (ip[start + 7] & 0xFF);
        if (((firstByte & 0xFF) >> 4) != 4
            || header < 20
            || totalLength < header
            || totalLength > payload.bytesLeft()
            || fragOffset != 0
            || (ip[start + 9] & 0xFF) != 17) {
          break;
        }

        // The limit is narrowed to the IP total length so trailing bytes are excluded, then
        // restored; the source address is at +12 and the destination at +16, 4 bytes each.
        int dataLimit = payload.limit();
        payload.setPosition(start + header);
        payload.setLimit(start + totalLength);
        handleCompressedHeader(payload, ip,
            start + 12,
            start + 16,
            4);
        payload.setLimit(dataLimit);
        break;
      }
      case 2: {
        // IPv6 packet carrying UDP.
        int start = payload.getPosition();
        // Uses the fixed 40-byte header, payload length at +4 and next-header at +6; extension
        // headers are not walked, so only UDP directly after the fixed header passes.
        if (payload.bytesLeft() < 40) break;
        byte[] ip = payload.getData();
        int totalLength = (((ip[start + 4] & 0xFF) << 8)
            | (ip[start + 5] & 0xFF))
            + 40;
        // The shift is on a signed byte, so first bytes of 0x80 and above give a negative value
        // and fail the version test.
        if ((ip[start] >> 4) != 6
            || totalLength > payload.bytesLeft()
            || (ip[start + 6] & 0xFF) != 17) {
          break;
        }

        // Source address at +8 and destination at +24, 16 bytes each; the limit is restored after
        // the inner packet is handled.
        int dataLimit = payload.limit();
        payload.setPosition(start + 40);
        payload.setLimit(start + totalLength);
        handleCompressedHeader(payload, ip,
            start + 8,
            start + 24,
            16);
        payload.setLimit(dataLimit);
        break;
      }
      case 3: {
        // Header-compressed IP packet: context id and header type.
        if (payload.bytesLeft() >= 3) {
          // The context id is the upper 12 bits of the 16-bit field, so 0x1230 gives id 0x123.
          int contextId = payload.readUnsignedShort() >> 4;
          int headerType = payload.readUnsignedByte();
          // Types 32 and 96 carry header fields from which setPacketType learns the id's mode;
          // type 33 skips 2 bytes and 97 nothing before using the already learned mode.
          if (headerType == 32) {
            setPacketType(payload, contextId, 20, 7, 16);
          } else if (headerType == 33) {
            if (payload.bytesLeft() >= 2) {
              payload.skipBytes(2);
              dispatchPacket(contextId, payload);
            }
          } else if (headerType == 96) {
            setPacketType(payload, contextId, 42, 4, 38);
          } else if (headerType == 97) {
            dispatchPacket(contextId, payload);
          }
        }
        break;
      }
      case 254: {
        // Signalling payload is written to the sample track behind a 40 byte header.
        int length = payload.bytesLeft();
        int sampleSize = length + 40;
        byte[] sample = new byte[sampleSize];
        writeInt(0, 1953265267, sample);
        writeInt(4, 65535, sample);
        writeInt(8, (int) sequenceNumber++, sample);
        writeInt(16, length == 0 ? 0 : payload.getData()[payload.getPosition()] & 0xFF, sample);
        System.arraycopy(payload.getData(), payload.getPosition(), sample, 40, length);
        ParsableByteArray sampleData = new ParsableByteArray(sample);
        Preconditions.checkNotNull(sampleOutput).sampleData(sampleData, sampleSize);
        // Every such sample is a key frame stamped at time 0.
        sampleOutput.sampleMetadata(0L, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null);
        break;
      }
      default:
        break;
    }

    // Tracks end once at least one writer has assets and each writer with assets is ready; an
    // asset counts as ready when shouldWriteSample holds, or when it has no reader and 64 readers
    // already exist. If no writer has assets, nothing ends here.
    if (!tracksEnded) {
      boolean allReady = false;
      for (int i = 0; i < streams.size(); i++) {
        MmtpPacketWriter stream = (MmtpPacketWriter) streams.valueAt(i);
        if (!stream.packetBuffer.hasAssets) continue;
        MmtSignalingParser parser = stream.packetBuffer;
        if (!parser.hasAssets) {
          allReady = false;
          break;
        }
        ImmutableList list = parser.getAssets();
        boolean allAssetsReady = true;
        for (int j = 0; j < list.size(); j++) {
          AssetDescriptor assetDescriptor =
              (AssetDescriptor) list.get(j);
          MmtpSampleReader reader =
              (MmtpSampleReader) stream.streams.get(assetDescriptor.assetId);
          if ((reader != null
              || stream.streams.size() < 64)
              && !MmtpPacketWriter.shouldWriteSample(assetDescriptor)) {
            allAssetsReady = false;
            break;
          }
        }
        if (!allAssetsReady) {
          allReady = false;
          break;
        }
        allReady = true;
      }
      if (allReady) {
        // Setting hasFormat makes later signalling reuse existing readers instead of opening new
        // tracks.
        for (int i = 0; i < streams.size(); i++) {
          ((MmtpPacketWriter) streams.valueAt(i)).hasFormat = true;
        }
        Preconditions.checkNotNull(wrappedOutput).endTracks();
        tracksEnded = true;
      }
    }
    return RESULT_CONTINUE;
  }

  /**
   * Checks an NTP-shaped packet of at least 48 bytes: version 4 in bits 3 to 5 of the first byte,
   * mode 4 or 5 in bits 0 to 2, and a nonzero transmit time at +40. A first byte of 0x25 gives
   * version 4, mode 5. The position is not moved.
   */
  public boolean parseTimestampPacket(
      ParsableByteArray data, boolean probing) {
    int start = data.getPosition();
    if (data.bytesLeft() < 48) return false;
    byte[] buffer = data.getData();
    byte byte6 = buffer[start];
    int mode = byte6 & 0x07;
    long transmitTime =
        readLong(buffer, start + 40);
    if (((byte6 >> 3) & 0x07) != 4
        || mode != 4
            && mode
                != 5
        || transmitTime == 0) {
      return false;
    }
    // When probing an unclassified id, the id is classed as time packets only if the mode is 5,
    // the stratum is 1 to 15, and the reference id and originate and receive times are all zero.
    if (probing) {
      if (mode != 5) {
        return false;
      }
      int stratum =
          buffer[start + 1] & 0xFF;
      if (stratum < 1
          || stratum > 15) {
        return false;
      }
      long referenceId =
          readInt(buffer, start + 12);
      if (referenceId != 0) {
        return false;
      }
      long originateTime =
          readLong(
              buffer, start + 24);
      if (originateTime != 0) {
        return false;
      }
      long receiveTime =
          readLong(buffer, start + 32);
      if (receiveTime != 0) {
        return false;
      }
    }
    // Only the transmit time is used; it seeds the shared Timestamp.
    timestamps.setFirstSampleTimestamp(transmitTime);
    return true;
  }

  public void dispatchPacket(
      int packetId, ParsableByteArray payload) {
    // Mode 2 marks NTP time packets, mode 1 MMTP packets.
    int mode = packetModes.get(packetId, 0);
    // An unknown id is probed for time packets first and then for an MMTP header; if neither
    // matches the mode stays 0 and the next packet is probed again. Mode 3 never reaches either
    // branch.
    if (mode == 0) {
      if (parseTimestampPacket(payload, true)) {
        packetModes.put(packetId, 2);
        return;
      }
      if (!isPlausibleHeader(payload)) return;
      packetModes.put(packetId, 1);
      mode = 1;
    }
    if (mode == 2) {
      parseTimestampPacket(payload, false);
    } else if (mode == 1) {
      processPacket(packetId, payload);
    }
  }

  /**
   * Creates a writer for a new id while fewer than 8 exist, parses the 12-byte MMTP header and
   * optional fields, then routes by asset type: 0 to media units, 2 to signalling messages that
   * rebuild readers, others to handleSampleHeader.
   */
  public void processPacket(
      int packetId, ParsableByteArray mmtp) {
    if (!isPlausibleHeader(mmtp)) return;

    MmtpPacketWriter reader =
        (MmtpPacketWriter) streams.get(packetId);
    if (reader == null) {
      if (streams.size() >= 8) return;
      reader = new MmtpPacketWriter(packetId, timestamps);
      ExtractorOutput output = Preconditions.checkNotNull(wrappedOutput);
      TrackOutput trackOutput = Preconditions.checkNotNull(sampleOutput);
      reader.output = output;
      reader.sampleOutput = trackOutput;
      reader.sampleFormatId = "mmt-data";
      // A writer created after tracks ended must not open tracks, so it starts with hasFormat set.
      if (tracksEnded) {
        reader.hasFormat = true;
      }
      streams.put(packetId, reader);
    }

    if (mmtp.bytesLeft() < 12) return;
    int version = mmtp.readUnsignedByte();
    int payloadLengthField = mmtp.readUnsignedByte();
    if ((version & 0xC0) != 0) return;

    // First header byte: 0x0B gives no padding, fragmentationIndicator (0x0B >> 3) & 3 = 1, a
    // header extension and the RAP flag set.
    boolean paddingFlag = (version & 0x20) != 0;
    int fragmentationIndicator = (version >> 3) & 0x03;
    boolean headerExtensionFlag = (version & 0x02) != 0;
    boolean rapFlag = (version & 0x01) != 0;
    int assetType = payloadLengthField & 0x3F;
    int packetSeqNum = mmtp.readUnsignedShort();
    long mpuSeqNum = mmtp.readUnsignedInt();
    long timestamp = mmtp.readUnsignedInt();

    if (paddingFlag) {
      if (mmtp.bytesLeft() < 4) return;
      mmtp.skipBytes(4);
    }
    // The extension has 2 bytes skipped, a 16-bit length, then that many bytes.
    if (headerExtensionFlag) {
      if (mmtp.bytesLeft() < 4) return;
      mmtp.skipBytes(2);
      int extLen = mmtp.readUnsignedShort();
      if (mmtp.bytesLeft() < extLen) return;
      mmtp.skipBytes(extLen);
    }
    // For indicator 1 the last 4 bytes are excluded by lowering the limit; callers reset or
    // restore the limit for each packet.
    if (fragmentationIndicator == 1) {
      if (mmtp.bytesLeft() < 4) return;
      mmtp.setLimit(
          mmtp.limit() - 4);
    }

    // Indicators 2 and 3 skip the type-specific parsing below.
    if (fragmentationIndicator >= 2) {
      reader.handleSampleHeader(
          assetType, fragmentationIndicator,
          packetSeqNum, mpuSeqNum, timestamp, mmtp);
      return;
    }
    SparseArray streams = reader.streams;

    switch (assetType) {
      case 0: {
        int assetData = mmtp.getPosition();
        // Needs 8 bytes: a 16-bit length, a control byte, one skipped byte and a 32-bit mpuStart;
        // a length that differs from the remaining bytes resets the reader keyed by packetSeqNum.
        if (mmtp.bytesLeft() >= 8) {
          int assetIndex = mmtp.readUnsignedShort();
          if (assetIndex != mmtp.bytesLeft()) {
            MmtpSampleReader reader2 =
                (MmtpSampleReader) streams.get(packetSeqNum);
            if (reader2 != null) {
              reader2.reset();
            }
          } else {
            int controlByte = mmtp.readUnsignedByte();
            // Control byte 0x21 gives baseAssetType 2, flagLsb off, trackId 0 and aggregateStatus
            // on.
            int baseAssetType = (controlByte >> 4)
                & 0x0F;
            boolean flagLsb = (controlByte & 0x08) != 0;
            int trackId = (controlByte >> 1) & 0x03;
            boolean aggregateStatus = (controlByte & 0x01) != 0;
            mmtp.skipBytes(1);
            long mpuStart = mmtp.readUnsignedInt();
            MmtpSampleReader reader2 =
                (MmtpSampleReader) streams.get(packetSeqNum);
            // Other base types rewind to the length field and hand the whole unit to
            // handleSampleHeader as type 0; isInOrder runs only for its effect on the reader.
            if (baseAssetType != 2) {
              if (reader2 != null) {
                reader2.isInOrder(timestamp);
              }
              mmtp.setPosition(assetData);
              reader.handleSampleHeader(
                  0, fragmentationIndicator,
                  packetSeqNum, mpuSeqNum, timestamp, mmtp);
            } else if (reader2 != null
                && reader2.isInOrder(timestamp)) {
              // Aggregated units are accepted only with trackId 0; otherwise nothing is consumed.
              if (!aggregateStatus
                  || trackId
                      == 0) {
                if (aggregateStatus) {
                  // Aggregated data units, each prefixed with a 16 bit length.
                  while (mmtp.bytesLeft() > 0) {
                    if (mmtp.bytesLeft()
                        < 2) {
                      reader2.reset();
                      return;
                    }
                    int nalLen = mmtp.readUnsignedShort();
                    if (nalLen == 0
                        || nalLen > mmtp.bytesLeft()) {
                      reader2.reset();
                      return;
                    }
                    int nalLimit = mmtp.getPosition()
                        + nalLen;
                    reader2.consumeMfuPacket(
                        0,
                        flagLsb,
                        mpuStart,
                        mpuSeqNum,
                        rapFlag,
                        mmtp,
                        nalLimit);
                    mmtp.setPosition(nalLimit);
                  }
                } else {
                  // A single unit runs to the current limit, which already excludes any trailing
                  // bytes cut for indicator 1.
                  reader2.consumeMfuPacket(
                      trackId,
                      flagLsb,
                      mpuStart,
                      mpuSeqNum,
                      rapFlag,
                      mmtp,
                      mmtp.limit());
                }
              }
            }
          }
        }
        break;
      }
      case 2: {
        // Signalling message, possibly fragmented or aggregated.
        MmtSignalingParser parser = reader.packetBuffer;
        SparseArray fragments = parser.fragments;
        // Reassembly state is kept per packetSeqNum, at most 128 buffers; packets for a new key
        // beyond that are dropped.
        FragmentBuffer fragment = (FragmentBuffer) fragments.get(packetSeqNum);
        boolean complete;
        parse:
        {
          if (fragment == null) {
            if (fragments.size() >= 128) {
              complete = false;
              break parse;
            }
            fragment = new FragmentBuffer();
            fragments.put(packetSeqNum, fragment);
          }
          // The header field named timestamp works as a 32-bit counter: after last 10, 11
          // continues, 13 (gap 3) resets the buffer and continues, while 10 (gap 0) or 9 (gap
          // 0xFFFFFFFF, at least 2^31) is dropped; after 0xFFFFFFFF, 0 continues.
          if (fragment.hasSequence) {
            long last = fragment.lastSequenceNumber;
            if (timestamp != (last + 1L & 0xFFFFFFFFL)) {
              long gap = timestamp - last & 0xFFFFFFFFL;
              if (gap == 0L || gap >= 2147483648L) {
                complete = false;
                break parse;
              }
              fragment.reset();
            }
          }
          fragment.hasSequence = true;
          fragment.lastSequenceNumber = timestamp;
          if (mmtp.bytesLeft() >= 2) {
            // Bits 6 and 7 give fragmentation, bit 1 selects 4-byte lengths, bit 0 aggregation;
            // the following byte is skipped.
            int messageHeader = mmtp.readUnsignedByte();
            int messageFragmentation = messageHeader >> 6;
            boolean lengthExtension = (messageHeader & 2) != 0;
            boolean aggregated = (messageHeader & 1) != 0;
            mmtp.skipBytes(1);
            if (aggregated) {
              // Aggregation is honoured only for unfragmented messages; each message is prefixed
              // by a 2- or 4-byte length, the loop stops at a zero length, an overrun or more than
              // 16 MiB, and complete becomes true if any message parsed.
              if (messageFragmentation == 0) {
                fragment.reset();
                int lengthSize = 2;
                if (lengthExtension) {
                  lengthSize = 4;
                }
                complete = false;
                while (mmtp.bytesLeft() >= lengthSize) {
                  long messageLength;
                  if (lengthExtension) {
                    messageLength = mmtp.readUnsignedInt();
                  } else {
                    messageLength = mmtp.readUnsignedShort();
                  }
                  if (messageLength <= 0L
                      || messageLength > mmtp.bytesLeft()
                      || messageLength > 16777216L) {
                    break;
                  }
                  int messageEnd = mmtp.getPosition() + (int) messageLength;
                  complete |= parser.parseMessage(messageEnd, mmtp);
                  mmtp.setPosition(messageEnd);
                }
              } else {
                complete = false;
              }
            } else if (messageFragmentation == 0) {
              fragment.reset();
              complete = parser.parseMessage(mmtp.limit(), mmtp);
            } else if (messageFragmentation == 1) {
              fragment.reset();
              fragment.assembling = true;
              parser.appendFragment(fragment, mmtp);
              complete = false;
            } else if (messageFragmentation == 2) {
              if (fragment.assembling) {
                parser.appendFragment(fragment, mmtp);
              }
              complete = false;
            } else if (messageFragmentation == 3
                && fragment.assembling
                && parser.appendFragment(fragment, mmtp)) {
              fragment.assembling = false;
              ParsableByteArray assembled = fragment.buffer;
              assembled.setPosition(0);
              complete = parser.parseMessage(assembled.limit(), assembled);
            } else {
              complete = false;
            }
          } else {
            complete = false;
          }
        }
        // Readers are reconciled only after parseMessage reports success.
        if (!complete) {
          break;
        }
        if (parser.hasTimestamp) {
          long parsedTimestamp = parser.timestamp;
          reader.timestampTracker.setFirstSampleTimestamp(parsedTimestamp);
        }
        if (reader.output == null) {
          break;
        }
        // Readers whose asset is missing from the list are ended but stay in the map, so a later
        // list can reuse them.
        ImmutableList list = parser.getAssets();
        // End readers whose asset is no longer listed.
        for (int i = 0; i < streams.size(); i++) {
          int keyAt = streams.keyAt(i);
          boolean listed = false;
          for (int j = 0; j < list.size(); j++) {
            if (((AssetDescriptor) list.get(j)).assetId == keyAt) {
              listed = true;
              break;
            }
          }
          if (!listed) {
            ((MmtpSampleReader) streams.valueAt(i)).endStream();
          }
        }
        // For each listed asset: an existing compatible reader is updated in place, or ended if
        // the asset type is not compatible; an incompatible reader is released and removed before
        // a replacement is made.
        for (int i = 0; i < list.size(); i++) {
          AssetDescriptor asset = (AssetDescriptor) list.get(i);
          MmtpSampleReader existing = (MmtpSampleReader) streams.get(asset.assetId);
          int assetId = asset.assetId;
          if (existing != null) {
            if (existing.isCompatible(asset)) {
              if (!MmtpSampleReader.isCompatibleType(existing.trackFormat.assetType, asset.assetType)) {
                existing.endStream();
                continue;
              }
              // Keep properties of the previous descriptor that the new one lacks.
              AssetDescriptor previous = existing.trackFormat;
              if (asset.language == null) {
                asset.language = previous.language;
              }
              boolean hasAudioInfo = asset.hasAudioInfo;
              // Codec config is carried over unless the new descriptor has audio info with a
              // different type or subtype; previous 3/17 with new 3/17 keeps it, new 4/17 does
              // not.
              boolean keepCodecConfig =
                  !(hasAudioInfo
                      && (previous.audioType != asset.audioType
                          || previous.audioSubtype != asset.audioSubtype));
              if (!asset.hasCodecConfig && keepCodecConfig) {
                asset.hasCodecConfig = previous.hasCodecConfig;
                asset.codecConfig = previous.codecConfig;
              }
              if (!hasAudioInfo) {
                asset.hasAudioInfo = previous.hasAudioInfo;
                asset.audioType = previous.audioType;
                asset.audioSubtype = previous.audioSubtype;
                asset.audioConfig = previous.audioConfig;
              }
              if (asset.sampleRate == C.RATE_UNSET_INT) {
                asset.sampleRate = previous.sampleRate;
              }
              if (!asset.hasVideoInfo) {
                asset.hasVideoInfo = previous.hasVideoInfo;
                asset.frameRateNumerator = previous.frameRateNumerator;
                asset.frameRateDenominator = previous.frameRateDenominator;
              }
              if (!asset.hasSubtitleInfo) {
                asset.hasSubtitleInfo = previous.hasSubtitleInfo;
                asset.timeMode = previous.timeMode;
                asset.resolutionShift = previous.resolutionShift;
                asset.subtitleSupported = previous.subtitleSupported;
                asset.superimpose = previous.superimpose;
                asset.hasReferenceTime = previous.hasReferenceTime;
                asset.referenceTime = previous.referenceTime;
              }
              // Timestamp and packet maps from the previous descriptor are merged into the new one
              // before it replaces trackFormat.
              MmtpSampleReader.mergeSampleMaps(previous.mpuTimestamps, asset.mpuTimestamps);
              MmtpSampleReader.mergeSampleMaps(previous.packetMappings, asset.packetMappings);
              existing.trackFormat = asset;
              existing.assetUpdated = true;
              existing.applyAsset(asset);
              LanguageTrackOutput languageOutput = existing.languageOutput;
              if (languageOutput != null) {
                languageOutput.setLanguage(asset.language);
              }
              if (existing.trackOutput != null) {
                existing.outputFormat();
              }
              continue;
            }
            // The removed reader's buffer bytes are returned to the shared budget; checkState
            // requires that the buffer length does not exceed what the budget records.
            existing.endStream();
            ParsableByteArray sampleBuffer = existing.sampleBuffer;
            int length = sampleBuffer.getData().length;
            MemoryBudget budget = existing.allocator;
            Preconditions.checkState(length >= 0 && length <= budget.allocatedBytes);
            budget.allocatedBytes -= length;
            byte[] empty = Util.EMPTY_BYTE_ARRAY;
            sampleBuffer.reset(empty, empty.length);
            streams.remove(assetId);
          }
          // After tracks have ended no track may be added, so a compatible reader not yet
          // reassigned in this pass is moved to the new asset id; if shouldWriteSample is false
          // for the asset, no candidate qualifies.
          boolean hasFormat = reader.hasFormat;
          MmtpSampleReader newReader = null;
          if (hasFormat) {
            // Reuse a compatible reader that has not been reassigned yet.
            for (int j = 0; j < streams.size(); j++) {
              MmtpSampleReader candidate = (MmtpSampleReader) streams.valueAt(j);
              if (!MmtpPacketWriter.shouldWriteSample(asset)
                  || candidate.assetUpdated
                  || !candidate.isCompatible(asset)) {
                continue;
              }
              streams.removeAt(j);
              candidate.trackFormat = asset;
              candidate.assetUpdated = true;
              candidate.seek();
              candidate.applyAsset(asset);
              LanguageTrackOutput languageOutput = candidate.languageOutput;
              if (languageOutput != null) {
                languageOutput.setLanguage(asset.language);
              }
              if (candidate.trackOutput != null) {
                candidate.outputFormat();
              }
              newReader = candidate;
              break;
            }
            // Failing reuse, and below 64 readers, a new reader writes raw samples to the shared
            // metadata track under sampleFormatId.
            if (newReader == null) {
              if (streams.size() >= 64) {
                continue;
              }
              TrackOutput assetOutput = reader.sampleOutput;
              Objects.requireNonNull(assetOutput);
              newReader =
                  new MmtpSampleReader(
                      asset,
                      null,
                      null,
                      assetOutput,
                      reader.sampleFormatId,
                      reader.timestampTracker,
                      reader.memoryBudget,
                      null);
            }
            streams.put(assetId, newReader);
            continue;
          }
          if (streams.size() < 64) {
            create:
            {
              // With no output nothing is created and newReader stays null.
              if (reader.output != null) {
                TrackIdAllocator idGenerator = reader.trackIdGenerator;
                PacketSink sink;
                // The asset type picks the sink: two values get an AVC sink, two an HEVC sink, one
                // audio type is split by audioType and audioSubtype, one text type opens a text
                // track, and any other falls back to raw metadata samples.
                switch (asset.assetType) {
                  case 1635148593:
                  case 1635148595: {
                    ImmutableList captionFormats = ImmutableList.of();
                    CodecConfig config = new CodecConfig("video/avc", captionFormats);
                    sink = new AvcPacketSink(config, "video/mmt-tlv");
                    break;
                  }
                  case 1751479857:
                  case 1752589105: {
                    ImmutableList captionFormats = ImmutableList.of();
                    CodecConfig config = new CodecConfig("video/hevc", captionFormats);
                    sink = new HevcPacketSink(config, "video/mmt-tlv", null, null);
                    break;
                  }
                  case 1836069985:
                    // audioType 3 with subtype 17 uses LATM; otherwise MPEG-4 audio with type 3
                    // maps to audio/mp4a-latm and type 4 to audio/x-mp4-als, and anything else
                    // gets no sink.
                    if (asset.audioType == 3 && asset.audioSubtype == 17) {
                      sink = new LatmPacketSink(asset.language, 0, "video/mmt-tlv");
                      break;
                    }
                    if (MmtpPacketWriter.isMpeg4Audio(asset) && asset.audioType == 3) {
                      sink =
                          new Mpeg4AudioSink(
                              asset.audioConfig, asset.language, "audio/mp4a-latm", asset.codecConfig);
                      break;
                    }
                    if (MmtpPacketWriter.isMpeg4Audio(asset) && asset.audioType == 4) {
                      sink =
                          new Mpeg4AudioSink(
                              asset.audioConfig, asset.language, "audio/x-mp4-als", asset.codecConfig);
                      break;
                    }
                    sink = null;
                    break;
                  case 1937010800:
                    // Subtitle assets need a fresh track id for a text track; the reader writes to
                    // it and to the metadata track, emits its format at once and bypasses the sink
                    // handling below.
                    if (asset.subtitleSupported) {
                      idGenerator.generateNewId();
                      ExtractorOutput output = reader.output;
                      idGenerator.checkInitialized();
                      TrackOutput textOutput = output.track(idGenerator.trackId, C.TRACK_TYPE_TEXT);
                      TrackOutput assetOutput = reader.sampleOutput;
                      Objects.requireNonNull(assetOutput);
                      idGenerator.checkInitialized();
                      String formatId = idGenerator.formatId;
                      newReader =
                          new MmtpSampleReader(
                              asset,
                              null,
                              textOutput,
                              assetOutput,
                              formatId,
                              reader.timestampTracker,
                              reader.memoryBudget,
                              null);
                      newReader.outputFormat();
                      break create;
                    }
                    sink = null;
                    break;
                  default:
                    sink = null;
                    break;
                }
                if (sink == null) {
                  TrackOutput assetOutput = reader.sampleOutput;
                  Objects.requireNonNull(assetOutput);
                  newReader =
                      new MmtpSampleReader(
                          asset,
                          null,
                          null,
                          assetOutput,
                          reader.sampleFormatId,
                          reader.timestampTracker,
                          reader.memoryBudget,
                          null);
                } else {
                  // The sink opens its tracks through a wrapper carrying the asset language; its
                  // formatOutput is kept so later descriptor updates can call setLanguage.
                  LanguageExtractorOutput languageExtractorOutput =
                      new LanguageExtractorOutput(reader.output, asset.language);
                  sink.createTracks(languageExtractorOutput, idGenerator);
                  LanguageTrackOutput languageOutput = languageExtractorOutput.formatOutput;
                  newReader =
                      new MmtpSampleReader(
                          asset,
                          sink,
                          null,
                          null,
                          null,
                          reader.timestampTracker,
                          reader.memoryBudget,
                          languageOutput);
                }
              }
            }
            if (newReader != null) {
              streams.put(assetId, newReader);
            }
          }
        }
        break;
      }
      default: {
        reader.handleSampleHeader(
            assetType, fragmentationIndicator,
            packetSeqNum, mpuSeqNum, timestamp, mmtp);
        break;
      }
    }
  }

  /**
   * Reads the 8-byte UDP header at the current position, narrows the limit to the UDP length and
   * restores it afterwards. Port 123 on either side goes to parseTimestampPacket; other traffic
   * that looks like MMTP is keyed by matching address length, both ports and both address byte
   * ranges against known templates.
   */
  public void handleCompressedHeader(
      ParsableByteArray data, byte[] buffer,
      int srcOffset, int dstOffset, int addrLen) {
    int start = data.getPosition();
    if (data.bytesLeft() < 8) {
      return;
    }
    byte[] d = data.getData();
    int srcPort = ((d[start] & 0xFF)
        << 8) | (d[start + 1] & 0xFF);
    int dstPort = ((d[start + 2] & 0xFF)
        << 8) | (d[start + 3] & 0xFF);
    int udpLen = ((d[start + 4] & 0xFF) << 8) | (d[start + 5] & 0xFF);
    if (udpLen < 8 || udpLen > data.bytesLeft()) {
      return;
    }

    int dataLimit = data.limit();
    data.setPosition(start + 8);
    data.setLimit(start + udpLen);

    // Port 123 carries NTP time packets.
    if (srcPort == 123 || dstPort == 123) {
      parseTimestampPacket(data, false);
    } else if (isPlausibleHeader(data)) {
      int assetId = -1;
      for (int i = 0; i < headerTemplates.size(); i++) {
        HeaderTemplate template =
            (HeaderTemplate) headerTemplates.get(i);
        if (template.firstBytes.length == addrLen
            && template.firstWord == srcPort
            && template.secondWord == dstPort) {
          boolean match = true;
          for (int j = 0; j < addrLen; j++) {
            if (template.firstBytes[j] != buffer[srcOffset + j]
                || template.secondBytes[j]
                    != buffer[dstOffset + j]) {
              match = false;
              break;
            }
          }
          if (match) {
            assetId = template.templateId;
            break;
          }
        }
      }
      // The first new flow gets id 4096, the second 4097; from the ninth onward packets are
      // dropped.
      if (assetId == -1) {
        if (headerTemplates.size() >= 8) {
          assetId = -1;
        } else {
          assetId = 4096
              + headerTemplates.size();
          headerTemplates.add(
              new HeaderTemplate(
                  buffer, srcOffset, dstOffset, addrLen,
                  srcPort, dstPort, assetId));
        }
      }
      if (assetId != -1) {
        processPacket(assetId, data);
      }
    }
    data.setLimit(dataLimit);
  }

  /**
   * Type 3 needs at least 3 payload bytes, and its header-type byte at payload offset 2 must be
   * one of the four types read handles; type 255 passes only if every payload byte is 0xFF; other
   * types pass unchecked.
   */
  public static boolean isValidPacket(
      int offset, int limit, byte[] buffer) {
    int packetType = buffer[offset + 1] & 0xFF;
    int payloadStart = offset + 4;
    if (packetType == 3) {
      int payloadAvailable = limit - payloadStart;
      if (payloadAvailable < 3) {
        return false;
      } else {
        int headerType = buffer[offset + 6]
            & 0xFF;
        if (headerType == 32
            || headerType == 33
            || headerType == 96
            || headerType == 97) {
          return true;
        }
      }
      return false;
    } else if (packetType == 255) {
      for (int i = payloadStart; i < limit; i++) {
        if ((buffer[i] & 0xFF) != 0xFF) {
          return false;
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Peeks up to the window size in chunks of 4096 and rescans from the start after each chunk. A
   * candidate counts only if its packet fits with 4 bytes to spare, passes isValidPacket and is
   * followed directly by another sync: sync at 0 with length 184 ends at 188 and is accepted once
   * 192 bytes are peeked and byte 188 starts a sync.
   */
  public int findSyncOffset(ExtractorInput input)
      throws IOException {
    int length = 0;
    endOfInput = false;
    input.resetPeekPosition();
    try {
      while (length < searchBuffer.length) {
        int bytesRead =
            input.peek(
                searchBuffer,
                length,
                Math.min(
                    4096,
                    searchBuffer.length - length));
        if (bytesRead == RESULT_END_OF_INPUT) {
          endOfInput = true;
          break;
        }
        length += bytesRead;

        // A packet counts as found when the next packet starts right after it.
        for (int i = 0;
            i <= length - 4;
            i++) {
          if (isMmtSync(searchBuffer, i)) {
            int packetLength =
                ((searchBuffer[i + 2] & 0xFF) << 8)
                    | (searchBuffer[i + 3] & 0xFF);
            int packetEnd = i + 4 + packetLength;
            if (packetEnd
                    <= length
                        - 4
                && isValidPacket(i, packetEnd, searchBuffer)
                && isMmtSync(searchBuffer, packetEnd)) {
              return i;
            }
          }
        }
      }

      // At end of input a lone final packet may have no successor, so a valid packet ending within
      // the peeked data is enough.
      if (endOfInput) {
        for (int offset = 0;
            offset <= length - 4;
            offset++) {
          if (isMmtSync(searchBuffer, offset)) {
            int payloadLength =
                ((searchBuffer[offset + 2] & 0xFF) << 8)
                    | (searchBuffer[offset + 3] & 0xFF);
            int packetEnd = offset + 4 + payloadLength;
            if (packetEnd <= length
                && isValidPacket(offset, packetEnd, searchBuffer)) {
              return offset;
            }
          }
        }
      }
      return -1;
    } finally {
      input.resetPeekPosition();
    }
  }

  /**
   * Learns the mode for a context id from the header fields in the packet: byte typeByte equal to
   * 17 gives mode 1, or 2 when either port at addr is 123; anything else gives 3, whose packets
   * are dropped. The streamSize header bytes are then skipped and the rest dispatched under the
   * new mode.
   */
  public void setPacketType(
      ParsableByteArray data, int id,
      int streamSize, int typeByte, int addr) {
    if (data.bytesLeft() < streamSize) {
      return;
    }
    int offset = data.getPosition();
    byte[] d = data.getData();
    int srcPort = (d[offset + addr] & 0xFF) << 8
        | (d[offset + addr + 1] & 0xFF);
    int dstPort = (d[offset + addr + 2] & 0xFF) << 8
        | (d[offset + addr + 3] & 0xFF);
    int packetType;
    if ((d[offset + typeByte] & 0xFF)
        == 17) {
      packetType = srcPort != 123
              && dstPort != 123
          ? 1 : 2;
    } else {
      packetType = 3;
    }
    packetModes.put(id, packetType);
    data.skipBytes(streamSize);
    dispatchPacket(id, data);
  }

  @Override
  public void release() {}

  /**
   * Flushes every reader's sink so buffered samples are emitted, then ends tracks if read has not
   * already done so; repeat calls return at once.
   */
  public void finish() {
    if (flushing) {
      return;
    }
    flushing = true;

    for (int i = 0; i < streams.size(); i++) {
      SparseArray readers =
          ((MmtpPacketWriter) streams.valueAt(i))
              .streams;
      for (int j = 0; j < readers.size(); j++) {
        PacketSink sink =
            ((MmtpSampleReader) readers.valueAt(j))
                .payloadSink;
        if (sink != null) {
          sink.flush();
        }
      }
    }

    if (!tracksEnded) {
      for (int i = 0; i < streams.size(); i++) {
        ((MmtpPacketWriter) streams.valueAt(i))
            .hasFormat = true;
      }
      Preconditions.checkNotNull(wrappedOutput).endTracks();
      tracksEnded = true;
    }
  }

}
