package mmt;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Builds MMT-TLV streams byte by byte, and records what an extractor makes of them. */
final class Tlv {
  static final int HEV1 = 0x68657631, AVC1 = 0x61766331, MP4A = 0x6D703461, STPP = 0x73747070;
  /** An NTP second of 2023; MMTP timestamps are its low 16 bits and a 16-bit fraction. */
  static final long S = 3_900_000_000L;

  static byte[] b(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
    return out;
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  static byte[] u16(int v) {
    return b(v >> 8, v);
  }

  static byte[] u32(long v) {
    return b((int) (v >> 24), (int) (v >> 16), (int) (v >> 8), (int) v);
  }

  static byte[] tlv(int type, byte[] payload) {
    return cat(b(0x7F, type), u16(payload.length), payload);
  }

  static byte[] udp(int port, byte[] payload) {
    return cat(u16(port), u16(port), u16(payload.length + 8), u16(0), payload);
  }

  /** TLV of an IPv4 UDP packet from 10.0.0.src. */
  static byte[] ipv4(int src, int port, byte[] payload) {
    byte[] udp = udp(port, payload);
    return tlv(1, cat(b(0x45, 0), u16(udp.length + 20), b(0, 0, 0, 0, 64, 17, 0, 0, 10, 0, 0, src, 239, 0, 0, 1), udp));
  }

  static byte[] ipv6(int src, int port, byte[] payload) {
    byte[] udp = udp(port, payload);
    return tlv(2, cat(b(0x60, 0, 0, 0), u16(udp.length), b(17, 64), new byte[15], b(src), new byte[15], b(1), udp));
  }

  /** TLV of a compressed IP packet that sets context cid (header type 0x20, IPv4 and UDP). */
  static byte[] context(int cid, int port, byte[] payload) {
    byte[] header = cat(b(0x45, 0, 0, 0, 0, 0, 64, 17), new byte[8], u16(port), u16(port));
    return tlv(3, cat(u16(cid << 4), b(0x20), header, payload));
  }

  /** TLV of a compressed IP packet of context cid (header type 0x21, or 0x61 if v6). */
  static byte[] compressed(int cid, boolean v6, byte[] payload) {
    return tlv(3, cat(u16(cid << 4), v6 ? b(0x61) : b(0x21, 0, 0), payload));
  }

  /** An NTP broadcast (mode 5) packet sent at the given 64-bit time. */
  static byte[] ntp(long time) {
    return cat(b(0x25, 1), new byte[38], u32(time >>> 32), u32(time));
  }

  /** An MMTP packet; flags 1 marks a random access point. */
  static byte[] mmtp(int flags, int type, int packetId, long timestamp, long seq, byte[] payload) {
    return cat(b(flags, type), u16(packetId), u32(timestamp), u32(seq), payload);
  }

  /** MPU payload of MFUs: fi 0 whole, 1 first, 2 middle, 3 last; timed data units. */
  static byte[] mfu(int fi, boolean aggregated, long mpuSeq, byte[] data) {
    return cat(u16(data.length + 6), b(0x28 | fi << 1 | (aggregated ? 1 : 0), 0), u32(mpuSeq), data);
  }

  static byte[] unit(byte[] data) {
    return cat(new byte[14], data);
  }

  static byte[] aggregate(byte[]... units) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] unit : units) out.write(cat(u16(unit.length + 14), unit(unit)), 0, unit.length + 16);
    return out.toByteArray();
  }

  /** Signalling payload: fi as in mfu, then one message (or length-prefixed ones if aggregated). */
  static byte[] signalling(int fi, boolean aggregated, byte[] message) {
    return cat(b(fi << 6 | (aggregated ? 1 : 0), 0), message);
  }

  /** An M2 section message holding an MP table of the given assets. */
  static byte[] mpt(byte[]... assets) {
    byte[] body = cat(b(0, 0), u16(0), b(assets.length), cat(assets));
    byte[] table = cat(b(0x20, 0), u16(body.length), body);
    return cat(u16(0x8000), b(0), u16(table.length), table);
  }

  static byte[] asset(int type, int packetId, byte[]... descriptors) {
    byte[] d = cat(descriptors);
    return cat(new byte[6], u32(type), b(0xFC, 1, 0), u16(packetId), u16(d.length), d);
  }

  static byte[] descriptor(int tag, byte[]... body) {
    byte[] d = cat(body);
    return cat(u16(tag), b(d.length), d);
  }

  static byte[] mpuTimestamp(long mpuSeq, long ntpTime) {
    return descriptor(0x0001, u32(mpuSeq), u32(ntpTime >>> 32), u32(ntpTime));
  }

  /** MPU extended timestamp, pts_offset_type 0 or 1 (with defaultOffset), per-unit offsets. */
  static byte[] extendedTimestamp(int timescale, int type, int defaultOffset, long mpuSeq, int decodeOffset, int... offsets) {
    byte[] units = new byte[0];
    for (int offset : offsets) units = cat(units, u16(offset));
    return descriptor(0x8026, b(type << 1 | 1), u32(timescale), type == 1 ? u16(defaultOffset) : new byte[0],
        u32(mpuSeq), b(0), u16(decodeOffset), b(offsets.length), units);
  }

  static byte[] video(String language) {
    return descriptor(0x8010, b(0, 5, 0, 0, 0), language.getBytes());
  }

  /** Audio component: stream content 3 AAC, stream type 17 LATM or 28 raw; 48 kHz. */
  static byte[] audio(int streamType, String language) {
    return descriptor(0x8014, b(3, 0, 0, 0, streamType, 0, 0x0E), language.getBytes());
  }

  static byte[] audioConfig(int... config) {
    return descriptor(0x8009, b(0x81, 0x58, config.length), b(config));
  }

  static byte[] caption(String language) {
    return descriptor(0x8020, u16(0x20), b(0, 0), language.getBytes(), b(0, 0, 0));
  }

  /** Reads the stream through a new extractor; the output records what comes out. */
  static Output extract(byte[]... parts) throws IOException {
    MmtTlvExtractor extractor = new MmtTlvExtractor(null, 0);
    Output output = new Output();
    extractor.init(output);
    read(extractor, new ByteArrayInputStream(cat(parts)));
    output.extractor = extractor;
    return output;
  }

  static void read(Extractor extractor, InputStream stream) throws IOException {
    ExtractorInput input = new DefaultExtractorInput(stream::read);
    PositionHolder position = new PositionHolder();
    while (extractor.read(input, position) != Extractor.RESULT_END_OF_INPUT) {}
  }

  /** Records tracks, formats and samples ("time flags size" or the sample's bytes). */
  static final class Output implements ExtractorOutput {
    final Map<Integer, Track> tracks = new TreeMap<>();
    final List<String> log = new ArrayList<>();
    /** When set, lines are printed rather than kept, and sample bytes are dropped. */
    PrintStream echo;
    int tracksAtEnd = -1;
    MmtTlvExtractor extractor;

    void note(String line) {
      if (echo != null) echo.println(line);
      else log.add(line);
    }

    @Override
    public TrackOutput track(int id, int type) {
      return tracks.computeIfAbsent(id, k -> new Track(id, type));
    }

    @Override
    public void endTracks() {
      tracksAtEnd = tracks.size();
      note("tracks ended: " + tracksAtEnd);
    }

    @Override
    public void seekMap(SeekMap seekMap) {}

    Track track(String sampleMimeType) {
      for (Track track : tracks.values()) {
        if (track.format != null && sampleMimeType.equals(track.format.sampleMimeType)) return track;
      }
      return null;
    }

    final class Track implements TrackOutput {
      final int id;
      final int type;
      Format format;
      final List<String> samples = new ArrayList<>();
      final List<byte[]> data = new ArrayList<>();
      private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

      Track(int id, int type) {
        this.id = id;
        this.type = type;
      }

      @Override
      public void format(Format format) {
        this.format = format;
        note("track " + id + " type " + type + ": " + format);
      }

      @Override
      public void sampleData(ParsableByteArray bytes, int length, int part) {
        byte[] copy = new byte[length];
        bytes.readBytes(copy, 0, length);
        pending.write(copy, 0, length);
      }

      @Override
      public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        samples.add(timeUs + " " + flags + " " + size);
        if (echo == null) data.add(pending.toByteArray());
        pending.reset();
        note("sample track " + id + " time " + timeUs + " us, size " + size + ", flags " + flags);
      }
    }
  }

  /**
   * A stream of each kind of asset: NTP over IPv4, then over header-compressed UDP an MP table
   * (HEVC, raw AAC with its AudioSpecificConfig, LATM AAC, timed text) and their MFUs.
   */
  static byte[] sampleStream() {
    long mpuTime = S + 1 << 32;
    byte[] table = mpt(
        asset(HEV1, 0x100, video("jpn"), mpuTimestamp(1, mpuTime), extendedTimestamp(90000, 1, 3003, 1, 3003, 3003, 3003)),
        asset(MP4A, 0x110, audio(28, "jpn"), audioConfig(0x12, 0x08), mpuTimestamp(1, mpuTime | 0x80000000L),
            extendedTimestamp(48000, 0, 0, 1, 0, 0, 0)),
        asset(MP4A, 0x111, audio(17, "eng")),
        asset(STPP, 0x130, caption("jpn")));
    long second = (S + 1 & 0xFFFF) << 16;
    return cat(
        ipv4(1, 123, ntp(S << 32)),
        context(1, 5000, mmtp(0, 2, 0, second, 0, signalling(0, false, table))),
        compressed(1, false, mmtp(1, 0, 0x100, second, 0, mfu(0, true, 1, aggregate(
            b(0, 0, 0, 4, 0x26, 0x01, 0x80, 0xAA), b(0, 0, 0, 4, 0x02, 0x01, 0x80, 0xBB))))),
        compressed(1, false, mmtp(1, 0, 0x110, second, 0, mfu(1, false, 1, unit(b(0x21, 0x10, 0x04))))),
        compressed(1, false, mmtp(0, 0, 0x110, second, 1, mfu(3, false, 1, unit(b(0x60, 0x8C, 0x1C))))),
        compressed(1, false, mmtp(1, 0, 0x111, second | 0x4000, 0, mfu(0, false, 1, unit(b(0x47, 0xFC, 0, 0))))),
        compressed(1, false, mmtp(1, 0, 0x130, second + 0x10000, 0, mfu(0, false, 1, unit(cat(b(0, 0, 0, 0, 0, 0, 5), "hello".getBytes()))))));
  }
}
