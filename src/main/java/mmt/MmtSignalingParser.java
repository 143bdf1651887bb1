/*
 * Reads MMTP signaling messages from a ParsableByteArray and turns asset tables into
 * AssetDescriptors keyed by packet ID. parseMessage dispatches on a 2-byte message ID: ID 0 wraps
 * a counted message list handled by parseMessageList, and ID 0x8000 carries one asset table. Both
 * paths end in parseAssetTable, which replaces the shared assets list only when every asset in the
 * table parses. Descriptors inside an asset fill per-sequence-number maps through putWithEviction,
 * and timing descriptors also update the parser-wide timestamp. appendFragment separately grows a
 * fragment's buffer under a per-buffer cap and a total allocation cap.
 */
package mmt;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.google.common.collect.ImmutableList;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;

import java.nio.charset.StandardCharsets;

/** Parses MMTP signaling messages into a list of {@link AssetDescriptor}s. */
public final class MmtSignalingParser {
  private static final String TAG = "MmtSignalingParser";

  /**
   * Upper bound in bytes (16 MiB) on a single fragment buffer, checked both for the data size and
   * for the grown array length in appendFragment.
   */
  private static final int MAX_SAMPLE_BYTES = 16 * 1024 * 1024;
  /**
   * Budget (32 MiB) for the total growth of all fragment buffers, counted in allocatedBytes.
   */
  private static final int MAX_ALLOCATED_BYTES = 32 * 1024 * 1024;
  /**
   * Maximum entries kept in each LongSparseArray filled through putWithEviction; a new key past
   * this count first evicts one entry.
   */
  private static final int MAX_TRACKED_SAMPLES = 32;

  public final SparseArray<AssetDescriptor> assetsById = new SparseArray<>();
  /** Per packet id: the signalling message being put together from fragments. */
  public final SparseArray<FragmentBuffer> fragments = new SparseArray<>();

  /**
   * Latest fully parsed asset table, in ascending packet ID order; replaced as a whole, not
   * merged, and left unchanged when a table fails.
   */
  public ImmutableList<AssetDescriptor> assets = ImmutableList.of();
  /**
   * Set once any asset table parses, even one with no assets.
   */
  public boolean hasAssets;
  /**
   * Last timestamp seen in a 0x0001 timestamp entry or a 0x8020 reference time; hasTimestamp marks
   * that one has been seen.
   */
  public long timestamp;
  public boolean hasTimestamp;
  /**
   * Total bytes added by buffer growth in appendFragment, compared against MAX_ALLOCATED_BYTES
   * before each growth.
   */
  public int allocatedBytes;
  public int parseState;

  /**
   * True when at least minimum bytes lie between the position and limit, false for a negative
   * minimum. Subtracting from limit instead of adding to position keeps the sum from overflowing
   * for large lengths. Example: position 10, limit 14, minimum 4 gives 10 <= 10, true; minimum 5
   * gives false.
   */
  public static boolean hasRemaining(ParsableByteArray data, int limit, int minimum) {
    return minimum >= 0 && data.position <= limit - minimum;
  }

  /**
   * Stores {@code value} under {@code key}; when the array is full, first evicts the entry whose
   * key is furthest from {@code key} in 32-bit wrap-around distance.
   */
  public static <T> void putWithEviction(LongSparseArray<T> values, long key, T value) {
    // An existing key is overwritten in place, so updates never evict.
    int index = values.indexOfKey(key);
    if (index >= 0) {
      values.setValueAt(index, value);
      return;
    }
    // Distance is the shorter way around the 32-bit ring, so wrapped sequence numbers stay close:
    // key 10 against existing 0xFFFFFFFE gives forward 0xFFFFFFF4 and backward 12, so distance 12.
    // On ties the earliest index is removed because the comparison is strict.
    if (values.size() >= MAX_TRACKED_SAMPLES) {
      long bestDistance = -1;
      int bestIndex = 0;
      for (int i = 0; i < values.size(); i++) {
        long existingKey = values.keyAt(i);
        long forwardDistance = (existingKey - key) & 0xFFFFFFFFL;
        long backwardDistance = (key - existingKey) & 0xFFFFFFFFL;
        long distance = Math.min(forwardDistance, backwardDistance);
        if (distance > bestDistance) {
          bestDistance = distance;
          bestIndex = i;
        }
      }
      values.removeAt(bestIndex);
    }
    values.put(key, value);
  }

  /**
   * Appends the rest of data to the fragment's buffer, growing the array when needed. Returns
   * false and resets the fragment when the total would pass MAX_SAMPLE_BYTES or the growth would
   * pass the shared budget, so the partial message is dropped.
   */
  public boolean appendFragment(FragmentBuffer fragment, ParsableByteArray data) {
    int sampleSize = data.bytesLeft();
    ParsableByteArray payload = fragment.buffer;
    int previousLimit = payload.limit;
    // Comparing with MAX_SAMPLE_BYTES minus the current limit avoids overflowing previousLimit +
    // sampleSize.
    if (sampleSize > MAX_SAMPLE_BYTES - previousLimit) {
      fragment.reset();
      return false;
    }

    int newLimit = previousLimit + sampleSize;
    if (newLimit > payload.data.length) {
      // Grows to the largest of double the array, 1024 bytes and the needed size, capped at
      // MAX_SAMPLE_BYTES. Example: a 1024-byte array holding 1000 bytes plus 500 new gives
      // newLimit 1500, target 2048, growth 1024; an empty array with 300 new bytes gives target
      // 1024.
      int targetLength =
          Math.min(MAX_SAMPLE_BYTES, Math.max(Math.max(payload.data.length * 2, 1024), newLimit));
      int growth = targetLength - payload.data.length;
      // Only the growth counts against the shared budget, and this method only ever adds to
      // allocatedBytes.
      if (growth > MAX_ALLOCATED_BYTES - allocatedBytes) {
        fragment.reset();
        return false;
      }
      byte[] newData = new byte[targetLength];
      // Only the prefix up to previousLimit holds data, so only it is copied.
      System.arraycopy(payload.data, 0, newData, 0, previousLimit);
      payload.replaceData(newData, previousLimit);
      allocatedBytes += growth;
    }

    // New bytes go right after the existing ones, then the limit is raised to cover them.
    data.copyTo(previousLimit, sampleSize, payload.data);
    payload.setLimit(newLimit);
    return true;
  }

  /**
   * Returns the list from the last table that parsed fully, empty before any.
   */
  public ImmutableList<AssetDescriptor> getAssets() {
    return assets;
  }

  /**
   * Parses a list whose first byte counts the listed messages, followed by one 4-byte header per
   * message whose last two bytes give a body length; the listed messages then run through
   * parseAssetTable in order. Returns whether any asset table parsed.
   */
  public boolean parseMessageList(int limit, ParsableByteArray data) {
    if (!hasRemaining(data, limit, 1)) {
      return false;
    }
    int numberOfMessages = data.readUnsignedByte();
    // All count headers must fit before any is read; at most 255 × 4 bytes.
    if (!hasRemaining(data, limit, numberOfMessages * 4)) {
      return false;
    }
    int[] messageLengths = new int[numberOfMessages];
    for (int i = 0; i < numberOfMessages; i++) {
      data.skipBytes(2);
      // Adding 4 makes the length cover the message's own 4-byte header, since parseAssetTable
      // starts reading at that header: a stored length 0x0010 gives a 20-byte message.
      messageLengths[i] = data.readUnsignedShort() + 4;
    }

    boolean changed = false;
    for (int messageLength : messageLengths) {
      // A listed message running past the limit stops the whole list, keeping any change already
      // made.
      if (!hasRemaining(data, limit, messageLength)) {
        return changed;
      }
      int messageLimit = data.position + messageLength;
      changed |= parseAssetTable(messageLimit, data);
      // Moving to messageLimit skips whatever parseAssetTable left unread, including when it
      // failed early.
      data.setPosition(messageLimit);
    }

    // Bytes left after the listed messages are read as further messages, each taking its length
    // from header bytes 2 and 3 without advancing, until fewer than 4 bytes remain or a message
    // does not fit.
    while (hasRemaining(data, limit, 4)) {
      int headerPosition = data.position;
      int bodyLength =
          ((data.data[headerPosition + 2] & 0xFF) << 8)
              | (data.data[headerPosition + 3] & 0xFF);
      int messageLength = 4 + bodyLength;
      // Defensive: 4 + 65535 < Integer.MAX_VALUE, but keep the guard against any negative value.
      if (messageLength < 4 || !hasRemaining(data, limit, messageLength)) {
        break;
      }
      int messageLimit = headerPosition + messageLength;
      changed |= parseAssetTable(messageLimit, data);
      data.setPosition(messageLimit);
    }
    return changed;
  }

  /**
   * Dispatches one signaling message on its 2-byte ID, skipping the byte after it; ID 0 carries a
   * 4-byte payload size and a message list, ID 0x8000 a 2-byte length and an asset table, and
   * other IDs are ignored. Returns whether the asset list was replaced.
   */
  public boolean parseMessage(int limit, ParsableByteArray data) {
    int startPosition = data.position;
    try {
      if (!hasRemaining(data, limit, 3)) {
        return false;
      }
      int messageId = data.readUnsignedShort();
      data.skipBytes(1);
      switch (messageId) {
        case 0:
          if (!hasRemaining(data, limit, 4)) {
            return false;
          }
          long payloadSize = data.readUnsignedInt();
          int payloadPosition = data.position;
          // payloadSize is a long up to 2^32 - 1, so comparing it with the remaining int count
          // first keeps the later int cast in range.
          if (payloadSize > limit - payloadPosition) {
            return false;
          }
          return parseMessageList(payloadPosition + (int) payloadSize, data);
        case 0x8000:
          if (!hasRemaining(data, limit, 2)) {
            return false;
          }
          int assetLengthBytes = data.readUnsignedShort();
          int assetTableLimit = data.position;
          if (assetLengthBytes > limit - assetTableLimit) {
            return false;
          }
          return parseAssetTable(assetTableLimit + assetLengthBytes, data);
        default:
          return false;
      }
    } catch (RuntimeException e) {
      // A runtime exception from reading malformed input is logged and swallowed; the position is
      // clamped so it ends neither before where the message began nor past its limit.
      Log.w(TAG, "Discarding malformed signaling message", e);
      data.setPosition(Math.min(limit, Math.max(startPosition, data.position)));
      return false;
    }
  }

  /**
   * Parses one asset table that must start with byte 0x20, then a skipped byte and a 2-byte
   * section length; after another skipped byte, a block with a 1-byte length and a block with a
   * 2-byte length are skipped, then a 1-byte asset count follows. A wrong first byte skips to
   * limit, and any asset that fails makes the whole table fail without touching assets.
   */
  public boolean parseAssetTable(int limit, ParsableByteArray data) {
    if (!hasRemaining(data, limit, 4)) {
      return false;
    }
    // The first byte is peeked, not read, so a table of another kind is skipped whole by jumping
    // to limit.
    if ((data.data[data.position] & 0xFF) != 0x20) {
      data.setPosition(limit);
      return false;
    }
    if (!hasRemaining(data, limit, 4) || data.readUnsignedByte() != 0x20) {
      return false;
    }
    data.skipBytes(1);
    int sectionLength = data.readUnsignedShort();
    // Every later read is bounded by sectionLimit, which must not pass limit.
    int sectionLimit = data.position + sectionLength;
    if (sectionLimit > limit || !hasRemaining(data, sectionLimit, 4)) {
      return false;
    }

    data.skipBytes(1);
    int assetDescriptorsLength = data.readUnsignedByte();
    if (!hasRemaining(data, sectionLimit, assetDescriptorsLength + 2)) {
      return false;
    }

    data.skipBytes(assetDescriptorsLength);
    int locationInformationLength = data.readUnsignedShort();
    if (!hasRemaining(data, sectionLimit, locationInformationLength + 1)) {
      return false;
    }

    data.skipBytes(locationInformationLength);
    int numOfAsset = data.readUnsignedByte();
    // Collects assets by packet ID, so a later asset with the same ID replaces an earlier one and
    // the result comes out sorted by ID.
    SparseArray<AssetDescriptor> tableAssets = new SparseArray<>();
    for (int asset = 0; asset < numOfAsset; asset++) {
      AssetDescriptor parsed = null;
      // Leaving this block by break with parsed still null marks the asset as malformed.
      parseAsset:
      {
        if (!hasRemaining(data, sectionLimit, 6)) {
          break parseAsset;
        }
        data.skipBytes(5);
        int assetIdLength = data.readUnsignedByte();
        // assetIdLength + 6 covers the ID bytes, the 4-byte asset type, a skipped byte and the
        // mapping count.
        if (!hasRemaining(data, sectionLimit, assetIdLength + 6)) {
          break parseAsset;
        }
        data.skipBytes(assetIdLength);
        int assetType = data.readInt();
        data.skipBytes(1);
        int idMappingCount = data.readUnsignedByte();
        // An asset with no ID mappings counts as malformed and fails the whole table.
        if (idMappingCount == 0) {
          break parseAsset;
        }

        // The first non-negative mapped ID becomes the asset's packet ID.
        int packetId = -1;
        for (int i = 0; i < idMappingCount; i++) {
          // Integer.MIN_VALUE marks a truncated or unknown mapping and aborts the asset; -1 marks
          // a mapping that was skipped and carries no packet ID.
          int mappedId = Integer.MIN_VALUE;
          if (hasRemaining(data, sectionLimit, 1)) {
            int mappingType = data.readUnsignedByte();
            // Mapping types differ in size: type 0 is just the 2-byte ID, types 1 and 2 skip 10
            // and 34 bytes before it, types 3 and 4 skip 4 and 38 bytes with no ID, and type 5
            // skips a block with a 1-byte length.
            switch (mappingType) {
              case 0:
                if (hasRemaining(data, sectionLimit, 2)) {
                  mappedId = data.readUnsignedShort();
                }
                break;
              case 1:
                if (hasRemaining(data, sectionLimit, 12)) {
                  data.skipBytes(10);
                  mappedId = data.readUnsignedShort();
                }
                break;
              case 2:
                if (hasRemaining(data, sectionLimit, 36)) {
                  data.skipBytes(34);
                  mappedId = data.readUnsignedShort();
                }
                break;
              case 3:
                if (hasRemaining(data, sectionLimit, 4)) {
                  data.skipBytes(4);
                  mappedId = -1;
                }
                break;
              case 4:
                if (hasRemaining(data, sectionLimit, 38)) {
                  data.skipBytes(38);
                  mappedId = -1;
                }
                break;
              case 5:
                {
                  if (hasRemaining(data, sectionLimit, 1)) {
                    int length = data.readUnsignedByte();
                    if (hasRemaining(data, sectionLimit, length)) {
                      data.skipBytes(length);
                      mappedId = -1;
                    }
                  }
                  break;
                }
              default:
                break;
            }
          }
          if (mappedId == Integer.MIN_VALUE) {
            break parseAsset;
          }
          // Example: mappings of types 3, 0 with ID 0x0100 and 0 with ID 0x0200 give packet ID
          // 0x0100.
          if (packetId == -1 && mappedId >= 0) {
            packetId = mappedId;
          }
        }

        if (!hasRemaining(data, sectionLimit, 2)) {
          break parseAsset;
        }
        // Descriptors fill exactly descriptorsLength bytes; each must parse or the asset fails.
        int descriptorsLength = data.readUnsignedShort();
        if (!hasRemaining(data, sectionLimit, descriptorsLength)) {
          break parseAsset;
        }
        AssetDescriptor descriptor = new AssetDescriptor(packetId, assetType);
        int descriptorsLimit = data.position + descriptorsLength;
        while (data.position < descriptorsLimit) {
          boolean descriptorValid = true;
          // 3 bytes is the smallest descriptor header: a 2-byte tag and a 1-byte length.
          if (!hasRemaining(data, descriptorsLimit, 3)) {
            descriptorValid = false;
          } else {
            int descriptorTag = data.readUnsignedShort();
            // The width of the length field depends on the tag range.
            int descriptorLength;
            // Tags 0x0000–0x3FFF and 0x8000–0xEFFF use a 1-byte length, 0x4000–0x6FFF and
            // 0xF000–0xFFFF a 2-byte length, and 0x7000–0x7FFF a 4-byte length; -1 marks a
            // truncated length field. Example: 0x8010 falls in the 1-byte range.
            if (descriptorTag > 0x3FFF && (descriptorTag < 0x8000 || descriptorTag > 0xEFFF)) {
              if (descriptorTag > 0x6FFF && descriptorTag < 0xF000) {
                descriptorLength =
                    hasRemaining(data, descriptorsLimit, 4) ? data.readInt() : -1;
              } else {
                descriptorLength =
                    hasRemaining(data, descriptorsLimit, 2) ? data.readUnsignedShort() : -1;
              }
            } else {
              descriptorLength =
                  hasRemaining(data, descriptorsLimit, 1) ? data.readUnsignedByte() : -1;
            }
            // A 4-byte length read as a negative int fails this check just as a truncated one
            // does.
            if (descriptorLength >= 0 && hasRemaining(data, descriptorsLimit, descriptorLength)) {
              int descriptorEnd = data.position + descriptorLength;
              switch (descriptorTag) {
                case 0x0001:
                  // Each 12-byte entry pairs a 4-byte sequence number with an 8-byte timestamp; a
                  // remainder under 12 bytes fails the descriptor.
                  while (data.position < descriptorEnd) {
                    if (!hasRemaining(data, descriptorEnd, 12)) {
                      descriptorValid = false;
                      break;
                    }
                    long sequenceNumber = data.readUnsignedInt();
                    long sampleTimestamp = data.readLong();
                    putWithEviction(descriptor.mpuTimestamps, sequenceNumber, sampleTimestamp);
                    // The parser-wide timestamp ends up as the descriptor's last entry.
                    timestamp = sampleTimestamp;
                    hasTimestamp = true;
                  }
                  break;
                case 0x8009:
                  {
                    // Valid only once fully read. The low 4 flag bits give the bytes to skip. A
                    // clear top bit means no codec data follows, recorded as hasCodecConfig
                    // with codecConfig null.
                    descriptorValid = false;
                    if (hasRemaining(data, descriptorEnd, 1)) {
                      int flags = data.readUnsignedByte();
                      int skipLength = flags & 0xF;
                      if (hasRemaining(data, descriptorEnd, skipLength)) {
                        data.skipBytes(skipLength);
                        if ((flags & 0x80) == 0) {
                          descriptor.hasCodecConfig = true;
                          descriptor.codecConfig = null;
                          descriptorValid = true;
                        } else if (hasRemaining(data, descriptorEnd, 1)) {
                          int codecDataLength = data.readUnsignedByte();
                          if (hasRemaining(data, descriptorEnd, codecDataLength)) {
                            byte[] codecData = new byte[codecDataLength];
                            data.copyTo(0, codecDataLength, codecData);
                            descriptor.hasCodecConfig = true;
                            descriptor.codecConfig = codecData;
                            descriptorValid = true;
                          }
                        }
                      }
                    }
                    break;
                  }
                case 0x8010:
                  {
                    // 8 bytes cover a skipped byte, the frame rate byte, 3 skipped bytes and a
                    // 3-byte language code.
                    if (!hasRemaining(data, descriptorEnd, 8)) {
                      descriptorValid = false;
                      break;
                    }
                    data.skipBytes(1);
                    // The low 5 bits select a frame rate as numerator over denominator; code 5
                    // gives 30000/1001, about 29.97 fps, and codes outside 1–12 leave 0/0.
                    int frameRateCode = data.readUnsignedByte() & 0x1F;
                    descriptor.frameRateNumerator = 0;
                    descriptor.frameRateDenominator = 0;
                    switch (frameRateCode) {
                      case 1:
                        descriptor.frameRateNumerator = 15;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 2:
                        descriptor.frameRateNumerator = 24000;
                        descriptor.frameRateDenominator = 1001;
                        break;
                      case 3:
                        descriptor.frameRateNumerator = 24;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 4:
                        descriptor.frameRateNumerator = 25;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 5:
                        descriptor.frameRateNumerator = 30000;
                        descriptor.frameRateDenominator = 1001;
                        break;
                      case 6:
                        descriptor.frameRateNumerator = 30;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 7:
                        descriptor.frameRateNumerator = 50;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 8:
                        descriptor.frameRateNumerator = 60000;
                        descriptor.frameRateDenominator = 1001;
                        break;
                      case 9:
                        descriptor.frameRateNumerator = 60;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 10:
                        descriptor.frameRateNumerator = 100;
                        descriptor.frameRateDenominator = 1;
                        break;
                      case 11:
                        descriptor.frameRateNumerator = 120000;
                        descriptor.frameRateDenominator = 1001;
                        break;
                      case 12:
                        descriptor.frameRateNumerator = 120;
                        descriptor.frameRateDenominator = 1;
                        break;
                      default:
                        break;
                    }
                    data.skipBytes(3);
                    descriptor.language = data.readString(StandardCharsets.UTF_8, 3);
                    descriptor.hasVideoInfo = true;
                    break;
                  }
                case 0x8014:
                  {
                    // 10 bytes cover the component type byte, 3 skipped bytes, the stream type, a
                    // skipped byte, the flags byte and a 3-byte language code; the 3 extra bytes
                    // flagged by the top bit are checked separately.
                    if (!hasRemaining(data, descriptorEnd, 10)) {
                      descriptorValid = false;
                      break;
                    }
                    int componentType = data.readUnsignedByte() & 0xF;
                    data.skipBytes(3);
                    int streamType = data.readUnsignedByte();
                    data.skipBytes(1);
                    int flags = data.readUnsignedByte();
                    boolean hasExtraBytes = (flags & 0x80) != 0;
                    // Bits 1–3 of flags pick the sample rate; flags 0x0E give code 7 and 48000 Hz,
                    // while codes 0 and 4 leave the rate unset.
                    int sampleRateCode = flags >> 1 & 7;
                    switch (sampleRateCode) {
                      case 1:
                        descriptor.sampleRate = 16000;
                        break;
                      case 2:
                        descriptor.sampleRate = 22050;
                        break;
                      case 3:
                        descriptor.sampleRate = 24000;
                        break;
                      case 5:
                        descriptor.sampleRate = 32000;
                        break;
                      case 6:
                        descriptor.sampleRate = 44100;
                        break;
                      case 7:
                        descriptor.sampleRate = 48000;
                        break;
                      default:
                        descriptor.sampleRate = C.RATE_UNSET_INT;
                        break;
                    }
                    descriptor.language = data.readString(StandardCharsets.UTF_8, 3);
                    if (hasExtraBytes) {
                      if (!hasRemaining(data, descriptorEnd, 3)) {
                        descriptorValid = false;
                        break;
                      }
                      data.skipBytes(3);
                    }
                    descriptor.hasAudioInfo = true;
                    descriptor.audioType = -1;
                    descriptor.audioSubtype = -1;
                    // audioType and audioSubtype stay -1 unless the component type is 3 or 4 and
                    // the stream type is 17 or 28.
                    if ((componentType == 3 || componentType == 4)
                        && (streamType == 17 || streamType == 28)) {
                      descriptor.audioType = componentType;
                      descriptor.audioSubtype = streamType;
                    }
                    break;
                  }
                case 0x8020:
                  {
                    descriptorValid = false;
                    if (!hasRemaining(data, descriptorEnd, 2)) {
                      break;
                    }
                    // A value other than 0x20 leaves the descriptor accepted but unread; the move
                    // to descriptorEnd below skips its remaining bytes.
                    if (data.readUnsignedShort() != 0x20) {
                      descriptorValid = true;
                      break;
                    }
                    // 8 bytes cover a skipped byte, a flags byte whose bit 3 adds 4 bytes, a
                    // 3-byte language, the type and subject byte, the time mode byte and the
                    // display byte.
                    if (!hasRemaining(data, descriptorEnd, 8)) {
                      break;
                    }
                    data.skipBytes(1);
                    boolean hasExtraBytes = (8 & data.readUnsignedByte()) != 0;
                    descriptor.language = data.readString(StandardCharsets.UTF_8, 3);
                    int typeFlags = data.readUnsignedByte();
                    // type is the top 2 bits of typeFlags and subject bits 2–5; timeMode and
                    // resolutionShift take the high nibbles of the next two bytes, and resolution
                    // the low nibble of the second.
                    int type = typeFlags >> 6;
                    int subject = typeFlags >> 2 & 0xF;
                    descriptor.timeMode = data.readUnsignedByte() >> 4;
                    int displayFlags = data.readUnsignedByte();
                    descriptor.resolutionShift = displayFlags >> 4;
                    int resolution = displayFlags & 0xF;
                    descriptor.hasReferenceTime = false;
                    descriptor.referenceTime = 0L;
                    if (hasExtraBytes) {
                      if (!hasRemaining(data, descriptorEnd, 4)) {
                        break;
                      }
                      data.skipBytes(4);
                    }
                    // Time mode 2 carries an 8-byte reference time and one skipped byte; the time
                    // also becomes the parser-wide timestamp.
                    if (descriptor.timeMode == 2) {
                      if (!hasRemaining(data, descriptorEnd, 9)) {
                        break;
                      }
                      long referenceTime = descriptor.referenceTime = data.readLong();
                      descriptor.hasReferenceTime = true;
                      timestamp = referenceTime;
                      hasTimestamp = true;
                      data.skipBytes(1);
                    }
                    descriptor.superimpose = type == 1;
                    // Example: subject 0, resolution 0 and shift 2 count as supported; shift 3
                    // does not.
                    descriptor.subtitleSupported =
                        subject == 0 && resolution == 0 && descriptor.resolutionShift <= 2;
                    descriptor.hasSubtitleInfo = true;
                    descriptorValid = true;
                    break;
                  }
                case 0x8026:
                  {
                    descriptorValid = false;
                    // Any early break in this case leaves descriptorValid false and fails the
                    // asset.
                    if (!hasRemaining(data, descriptorEnd, 1)) {
                      break;
                    }
                    int flags = data.readUnsignedByte();
                    // Bit 0 flags a 4-byte timescale, which must lie in 1..2^31-1 to fit an int;
                    // bits 1–2 give ptsOffsetType, where 3 fails, 1 reads one default offset for
                    // every unit, 0 uses 0 and 2 reads an offset per unit.
                    int ptsOffsetType = flags >> 1 & 3;
                    if ((flags & 1) != 0) {
                      if (!hasRemaining(data, descriptorEnd, 4)) {
                        break;
                      }
                      long timescale = data.readUnsignedInt();
                      if (timescale == 0L || timescale > 2147483647L) {
                        break;
                      }
                      descriptor.timescale = (int) timescale;
                    }
                    if (ptsOffsetType == 3) {
                      break;
                    }
                    int defaultPtsOffset;
                    if (ptsOffsetType == 1) {
                      if (!hasRemaining(data, descriptorEnd, 2)) {
                        break;
                      }
                      defaultPtsOffset = data.readUnsignedShort();
                    } else {
                      defaultPtsOffset = 0;
                    }
                    // Entries repeat until descriptorEnd is reached exactly; only that exit marks
                    // the descriptor valid.
                    while (true) {
                      if (data.position >= descriptorEnd) {
                        descriptorValid = true;
                        break;
                      }
                      if (!hasRemaining(data, descriptorEnd, 8)) {
                        break;
                      }
                      long sequenceNumber = data.readUnsignedInt();
                      data.skipBytes(1);
                      int decodingTimeOffset = data.readUnsignedShort();
                      int numOfAu = data.readUnsignedByte();
                      // Each entry is 8 bytes of sequence number, skipped byte, decoding time
                      // offset and unit count, followed by 2 bytes per unit, or 4 with type 2;
                      // type 2 with 3 units needs 12 more bytes.
                      if (!hasRemaining(data, descriptorEnd, (ptsOffsetType == 2 ? 4 : 2) * numOfAu)) {
                        break;
                      }
                      int[] dtsPtsOffsets = new int[numOfAu];
                      int[] ptsOffsets = new int[numOfAu];
                      for (int au = 0; au < numOfAu; au++) {
                        dtsPtsOffsets[au] = data.readUnsignedShort();
                        ptsOffsets[au] = ptsOffsetType == 2 ? data.readUnsignedShort() : defaultPtsOffset;
                      }
                      putWithEviction(
                          descriptor.packetMappings,
                          sequenceNumber,
                          new PacketMapping(decodingTimeOffset, ptsOffsetType, dtsPtsOffsets, ptsOffsets));
                    }
                    break;
                  }
                default:
                  break;
              }
              // Whatever a case consumed, the position moves to the descriptor's end, so unknown
              // tags are skipped.
              data.setPosition(descriptorEnd);
            } else {
              descriptorValid = false;
            }
          }
          if (!descriptorValid) {
            break parseAsset;
          }
        }
        parsed = descriptor;
      }
      // One malformed asset fails the whole table, leaving the previous assets in place.
      if (parsed == null) {
        return false;
      }
      int assetPacketId = parsed.assetId;
      // Assets whose mappings gave no non-negative ID are dropped.
      if (assetPacketId != -1) {
        tableAssets.put(assetPacketId, parsed);
      }
    }
    ImmutableList.Builder<AssetDescriptor> builder = ImmutableList.builder();
    for (int assetIndex = 0; assetIndex < tableAssets.size(); assetIndex++) {
      builder.add(tableAssets.valueAt(assetIndex));
    }
    assets = builder.build();
    hasAssets = true;
    // Jumps to the section end, past any bytes after the last asset.
    data.setPosition(sectionLimit);
    return true;
  }
}
