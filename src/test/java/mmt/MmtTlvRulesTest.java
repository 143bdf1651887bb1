/*
 * Checks the extractor's rules one at a time on streams built with Tlv: sync search over garbage,
 * signalling reassembly by packet sequence, and writers for IP flows and compressed contexts. It
 * also covers the caps on writers, readers and buffer memory, the ending of tracks, codec changes
 * and seek. Most helpers here send on context 1, so a test first sets that context with open or
 * context.
 */
package mmt;

import static mmt.Tlv.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import memory.MemoryBudget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timing.Timestamp;

@RunWith(RobolectricTestRunner.class)
public class MmtTlvRulesTest {
  private static final int MIB = 1 << 20;
  private static final byte[] TABLE = mpt(asset(HEV1, 0x100));
  /**
   * The length prefix says 4, so each sample made from this unit is 8 bytes long.
   */
  private static final byte[] NAL = b(0, 0, 0, 4, 0x26, 0x01, 0x80, 0xAA);

  private static boolean sniff(byte[] stream) throws Exception {
    return new MmtTlvExtractor(null, 0).sniff(new DefaultExtractorInput(new ByteArrayInputStream(stream)::read));
  }

  /** Sets MMTP context cid with the MP table, or passes an MMTP packet in it. */
  private static byte[] open(int cid) {
    return context(cid, 5000, mmtp(0, 2, 0, 0, 0, signalling(0, false, TABLE)));
  }

  private static byte[] in(int cid, byte[] mmtp) {
    return compressed(cid, false, mmtp);
  }

  private static byte[] signal(long seq, int fi, boolean aggregated, byte[] message) {
    return in(1, mmtp(0, 2, 0, 0, seq, signalling(fi, aggregated, message)));
  }

  /**
   * Packet type 0 on packet id 0x100 carries one timed MFU, and flags 1 marks a random access
   * point.
   */
  private static byte[] video(int flags, long seq, int fi, long mpuSeq, byte[] data) {
    return in(1, mmtp(flags, 0, 0x100, 0, seq, mfu(fi, false, mpuSeq, unit(data))));
  }

  @Test
  public void syncSearchSkipsGarbageAndResyncs() throws Exception {
    assertTrue("a lone packet that fits the input", sniff(tlv(254, b(1))));
    assertFalse("a length past the end", sniff(b(0x7F, 254, 0, 9, 1)));
    assertFalse("null packets hold only 0xFF", sniff(tlv(255, b(0xFF, 0))));
    assertFalse("unknown packet types", sniff(b(0x7F, 5, 0, 0, 0x7F, 5, 0, 0)));

    // Among the packets sit an unknown type, an IPv4 packet with one byte plus a stray 0x42, the
    // bytes 0x13 0x37 and a null packet. The sizes 41 to 44 are the 1 to 4 byte payloads plus the
    // header.
    Output out = extract(b(0x7F, 5, 0x12), b(0x7F, 1, 0, 1, 0x99, 0x42), tlv(254, b(1)), tlv(254, b(2, 2)),
        b(0x13, 0x37), tlv(254, b(3, 3, 3)), tlv(255, b(0xFF, 0xFF)), tlv(254, b(4, 4, 4, 4)));
    // Each signalling packet is one sample of the data track behind a 40-byte header.
    assertEquals(Arrays.asList("0 1 41", "0 1 42", "0 1 43", "0 1 44"), out.tracks.get(2130706432).samples);
  }

  @Test
  public void signallingIsReassembledAcrossFragmentsAndSequenceWrap() throws Exception {
    byte[] p1 = Arrays.copyOfRange(TABLE, 0, 10), p2 = Arrays.copyOfRange(TABLE, 10, 20);
    byte[] p3 = Arrays.copyOfRange(TABLE, 20, TABLE.length);
    // Sequence 0xFFFFFFFF followed by 0 counts as consecutive. A track at 1 << 16 shows that the
    // three fragments formed the whole table.
    assertNotNull("wraps after 0xFFFFFFFF", extract(signal(0xFFFFFFFFL, 1, false, p1),
        signal(0, 2, false, p2), signal(1, 3, false, p3)).tracks.get(1 << 16));
    assertNull("a gap drops the partial message", extract(signal(5, 1, false, p1),
        signal(7, 2, false, p2), signal(8, 3, false, p3)).tracks.get(1 << 16));
    // The repeat of 6 and the older 4 are ignored, and 7 then completes the table.
    assertNotNull("duplicates and older packets are dropped", extract(signal(5, 1, false, p1),
        signal(6, 2, false, p2), signal(6, 2, false, p2), signal(4, 3, false, p3), signal(7, 3, false, p3))
        .tracks.get(1 << 16));
    // In an aggregate each message has a 16-bit length in front, so the four-byte message the
    // parser does not know leaves the MP table after it to parse.
    byte[] unknown = cat(u16(0x1234), b(0, 0));
    assertNotNull("aggregated messages each parse", extract(signal(0, 0, true,
        cat(u16(unknown.length), unknown, u16(TABLE.length), TABLE))).tracks.get(1 << 16));
  }

  @Test
  public void flowsGetContextsAndModesAreProbed() throws Exception {
    byte[] table = mmtp(0, 2, 0, 0, 0, signalling(0, false, TABLE));
    // The first three packets open flows 4096, 4097 and 4098, and the fourth repeats the first
    // flow. Context 4 is set by an NTP packet on port 123 and ignores the table. Context 5 is
    // probed as NTP and context 6 as MMTP.
    MmtTlvExtractor extractor = extract(ipv4(1, 5000, table), ipv4(2, 5000, table), ipv6(1, 5000, table), ipv4(1, 5000, table),
        context(3, 5000, table),
        context(4, 123, ntp(S << 32)), in(4, table),
        compressed(5, true, ntp(S << 32)), compressed(5, true, table),
        compressed(6, true, table)).extractor;
    // Writer ids: 4096 on for each new uncompressed flow, the context id for compressed ones; an NTP
    // context, set or probed, takes no MMTP.
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < extractor.streams.size(); i++) ids.append(extractor.streams.keyAt(i)).append(' ');
    assertEquals("3 6 4096 4097 4098 ", ids.toString());
  }

  @Test
  public void capsDropWhatWouldPassThem() throws Exception {
    byte[][] flows = new byte[9][];
    for (int i = 0; i < 9; i++) flows[i] = open(i + 1);
    assertEquals("8 writers", 8, extract(flows).extractor.streams.size());

    byte[][] assets = new byte[65][];
    for (int i = 0; i < 65; i++) assets[i] = asset(HEV1, 0x100 + i);
    // 65 tracks are the data track and 64 asset tracks, so the 65th asset gets none.
    Output out = extract(context(1, 5000, mmtp(0, 2, 0, 0, 0, signalling(0, false, mpt(assets)))));
    assertEquals("64 readers, then tracks end", 65, out.tracksAtEnd);

    MemoryBudget budget = new MemoryBudget();
    MmtpSampleReader reader = new MmtpSampleReader(
        new AssetDescriptor(0x100, HEV1), null, null, null, null, new Timestamp(C.TIME_UNSET), budget, null);
    // 32 MiB less 1023 bytes leaves no room for a 1024-byte growth step, so the append is refused
    // and the buffer stays empty.
    budget.allocatedBytes = 32 * MIB - 1023;
    reader.appendToBuffer(8, new ParsableByteArray(NAL));
    assertEquals("growth past the 32 MiB budget", 0, reader.sampleBuffer.limit);
    budget.allocatedBytes = 32 * MIB - 1024;
    // At 32 MiB less 1024 the 1024-byte step fits exactly, so the budget reaches 32 MiB.
    reader.appendToBuffer(8, new ParsableByteArray(NAL));
    assertEquals(8, reader.sampleBuffer.limit);
    assertEquals(32 * MIB, budget.allocatedBytes);
    // 16 MiB less 7 bytes plus 8 is one byte past 16 MiB, so the whole sample is dropped and the
    // limit returns to 0.
    reader.sampleBuffer.reset(new byte[16 * MIB], 16 * MIB - 7);
    reader.appendToBuffer(8, new ParsableByteArray(NAL));
    assertEquals("a sample past 16 MiB", 0, reader.sampleBuffer.limit);

    MmtSignalingParser parser = new MmtSignalingParser();
    FragmentBuffer fragment = new FragmentBuffer();
    parser.allocatedBytes = 32 * MIB - 1023;
    assertFalse(parser.appendFragment(fragment, new ParsableByteArray(NAL)));
    parser.allocatedBytes = 0;
    // The overflowing fragment empties the buffer, and the next append of the same bytes succeeds
    // from the start.
    fragment.buffer.reset(new byte[16 * MIB], 16 * MIB - 7);
    assertFalse(parser.appendFragment(fragment, new ParsableByteArray(NAL)));
    assertEquals(0, fragment.buffer.limit);
    assertTrue(parser.appendFragment(fragment, new ParsableByteArray(NAL)));
  }

  @Test
  public void tracksEndAtEndOfInputWhileAnAssetIsNotReady() throws Exception {
    byte[] table = mpt(asset(HEV1, 0x100), asset(MP4A, 0x110, audio(28, "jpn")));
    Output out = extract(context(1, 5000, mmtp(0, 2, 0, 0, 0, signalling(0, false, table))),
        video(1, 0, 0, 1, NAL));
    // The three tracks are the data track, video and the raw AAC asset, whose format never became
    // ready. They end only at end of input.
    assertEquals("raw AAC waits for its AudioSpecificConfig", "tracks ended: 3", out.log.get(out.log.size() - 1));
    assertEquals(1, out.tracks.get(1 << 16).samples.size());
  }

  @Test
  public void codecChangeEndsTheReader() throws Exception {
    // The second MP table puts AVC on the same packet id 0x100, which ends the HEVC reader after
    // its one sample.
    Output out = extract(open(1), video(1, 0, 0, 1, NAL),
        signal(1, 0, false, mpt(asset(AVC1, 0x100))), video(1, 1, 0, 2, b(0, 0, 0, 2, 0x65, 0x88)));
    assertEquals(1, out.tracks.get(1 << 16).samples.size());
    // After the tracks ended, the AVC asset can only write to the data track.
    byte[] sample = out.tracks.get(2130706432).data.get(0);
    // 46 bytes are the 40-byte header and the 6-byte AVC unit, and the header starts with the
    // asset type.
    assertEquals(46, sample.length);
    assertArrayEquals(u32(AVC1), Arrays.copyOf(sample, 4));
  }

  @Test
  public void seekResetsParseState() throws Exception {
    byte[] table = mpt(asset(HEV1, 0x100, mpuTimestamp(1, S + 1 << 32), mpuTimestamp(2, S + 10 << 32),
        extendedTimestamp(90000, 1, 3003, 1, 0, 0), extendedTimestamp(90000, 1, 3003, 2, 0, 0)));
    // Only the first 12 bytes of this table go out before the seek.
    byte[] added = mpt(asset(HEV1, 0x100), asset(HEV1, 0x101));
    Output out = extract(context(1, 5000, mmtp(0, 2, 0, 0, 0, signalling(0, false, table))),
        context(2, 123, ntp(S << 32)), video(1, 1, 0, 1, NAL), video(1, 2, 1, 1, NAL),
        signal(1, 1, false, Arrays.copyOf(added, 12)));
    out.extractor.seek(0, 0);
    // After the seek come the rest of the split table and the last fragment of the unit begun
    // before it. Then a non-random-access unit of MPU 2, the table again, a random access unit of
    // MPU 2 and an MP table on context 2.
    read(out.extractor, new ByteArrayInputStream(cat(signal(2, 3, false, Arrays.copyOfRange(added, 12, added.length)),
        video(1, 3, 3, 1, NAL), video(0, 4, 0, 2, NAL), signal(3, 0, false, table), video(1, 5, 0, 2, NAL),
        in(2, mmtp(0, 2, 0, 0, 0, signalling(0, false, TABLE))))));
    MmtpPacketWriter writer = (MmtpPacketWriter) out.extractor.streams.get(1);
    assertNull("fragments are dropped", writer.streams.get(0x101));
    // Pending units are dropped, a new start waits for a random access point and times restart.
    assertEquals(Arrays.asList("0 1 8", "0 1 8"), out.tracks.get(1 << 16).samples);
    assertNotNull("modes are probed again", out.extractor.streams.get(2));
  }
}
