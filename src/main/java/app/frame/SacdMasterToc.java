package app.frame;

import androidx.media3.datasource.DiscImageReader;

import app.disc.TrackSet;
import app.extractor.FrameTimeline;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The master TOC of a Super Audio CD image and the area TOCs it points to (2048-byte sectors). */
public final class SacdMasterToc {
    private SacdMasterToc() {}

    /** The signature that opens each master TOC copy. */
    public static final byte[] VD_MAGIC = "SACDMTOC".getBytes(StandardCharsets.US_ASCII);

    /** The sectors of the three master TOC copies. */
    public static final int[] PVD_SECTORS = {510, 520, 530};

    private static final String[] AREA_SIGNATURES = {"TWOCHTOC", "MULCHTOC"};

    public static byte[] readToc(DiscImageReader source, int sector) throws IOException {
        byte[] b = new byte[2048];
        if (source.read(sector * 2048L, b, 0, b.length) != b.length) {
            throw new EOFException("SACD: sector " + sector + " is cut short");
        }
        return b;
    }

    /**
      * The stereo area (items) and the multi-channel area (extra) that the master TOC lists, each read
      * from its first area TOC copy or else its second; an area that is absent or unreadable is null.
      */
    public static TrackSet parse(DiscImageReader source, byte[] masterToc) throws IOException {
        ByteBuffer m = ByteBuffer.wrap(masterToc);
        FrameTimeline[] areas = new FrameTimeline[2];
        for (int type = 0; type < 2; type++) {
            for (int copy = 0; copy < 2 && areas[type] == null; copy++) {
                int sector = m.getInt(64 + 8 * type + 4 * copy);
                if (sector == 0) continue;
                try {
                    areas[type] = readArea(source, sector, type);
                } catch (IOException ignored) {
                }
            }
        }
        if (areas[0] == null && areas[1] == null) throw new IOException("SACD: no readable audio area");
        return new TrackSet(areas[0], 12, areas[1]);
    }

    private static FrameTimeline readArea(DiscImageReader source, int sector, int type) throws IOException {
        ByteBuffer toc = ByteBuffer.wrap(readToc(source, sector));
        ByteBuffer starts = ByteBuffer.wrap(readToc(source, sector + 1));
        ByteBuffer times = ByteBuffer.wrap(readToc(source, sector + 2));
        if (!signature(toc, AREA_SIGNATURES[type]) || !signature(starts, "SACDTRL1")
                || !signature(times, "SACDTRL2")) {
            throw new IOException("SACD: bad area TOC at sector " + sector);
        }
        // Frame format 0 is DST coded; 2 and 3 are plain DSD.
        int codingType = (toc.get(21) & 0x0F) == 0 ? 1 : 0;
        ArrayList<FrameTiming> tracks = new ArrayList<>();
        int count = toc.get(69) & 0xFF;
        for (int i = 0; i < count; i++) {
            // Track length as minutes, seconds and frames of 1/75 s.
            int t = 1028 + 4 * i;
            long frames = ((times.get(t) & 0xFF) * 60L + (times.get(t + 1) & 0xFF)) * 75 + (times.get(t + 2) & 0xFF);
            tracks.add(new FrameTiming(i + 1, starts.getInt(8 + 4 * i) & 0xFFFFFFFFL,
                    starts.getInt(1028 + 4 * i) & 0xFFFFFFFFL, frames * 1_000_000L / 75));
        }
        return new FrameTimeline(type, toc.get(32) & 0xFF, codingType, tracks);
    }

    private static boolean signature(ByteBuffer b, String s) {
        return new String(b.array(), 0, 8, StandardCharsets.US_ASCII).equals(s);
    }
}
