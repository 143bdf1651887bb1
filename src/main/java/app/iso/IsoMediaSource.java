/*
 * Exposes a disc image as one media source whose content is a single selected edition at a time.
 * prepareSourceInternal starts an IsoLoadable on a Loader. prepareEdition builds a
 * ConcatenatingMediaSource2 for an edition from the parsed DiscSession, stores it in
 * periodsByEdition under the validated edition index and prepares it as a child. Child timelines
 * are cached in streamsByEdition, and only the selected edition's timeline is published. Periods
 * come from the selected edition's child and are remembered in editionByPeriod, so each is
 * released to the child that made it.
 */
package app.iso;

import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import app.demux.DvdTitleCapabilities;
import app.disc.TrackSet;
import app.disc.SeekIndex;
import app.dolbyvision.ClipInfo;
import app.dolbyvision.PlaylistEntry;
import app.dolbyvision.Segment;
import app.dvd.DvdCell;
import app.dvd.DvdTitle;
import app.extractor.FrameTimeline;
import app.frame.FrameTiming;
import app.files.FileEntry;
import app.fs.FileSystem;
import app.titles.TitleSet;

import androidx.media3.common.MediaItem.ClippingConfiguration;
import androidx.media3.common.MediaItem.ClippingProperties;
import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.common.MediaItem.LiveConfiguration;
import androidx.media3.common.MediaItem.LocalConfiguration;
import androidx.media3.common.MediaItem.RequestMetadata;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Timeline;
import androidx.media3.common.C;

import android.net.Uri;

import androidx.media3.datasource.ClipDataSourceFactory;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.util.Util;

import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * 光盘镜像媒体源：IsoLoadable 加载并解析镜像（SACD、Blu-ray 或 DVD-Video），每个版本生成一个拼接的子媒体源。
 */
public final class IsoMediaSource extends CompositeMediaSource<Integer> {
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;
  public final LoadErrorHandlingPolicy loadErrorPolicy;
  /**
   * Parsed from a URI fragment of the form edition=N; -1 when the fragment is absent, has another
   * form or is not a number.
   */
  public final int initialEdition;
  /**
   * Edition whose child backs new periods and whose timeline is published; starts at
   * initialEdition.
   */
  public volatile int selectedEdition;

  public Loader loader;
  /**
   * Reported by maybeThrowSourceInfoRefreshError ahead of any Loader or child error.
   */
  public IOException loadError;

  public volatile ImmutableList preparedTracks;
  public volatile ImmutableList pendingTracks;

  /**
   * Child concatenated source for each edition index that prepareEdition has built.
   */
  public final HashMap periodsByEdition = new HashMap();
  /**
   * Last timeline reported by each edition's child.
   */
  public final HashMap streamsByEdition = new HashMap();
  /**
   * Keyed by identity so each period object maps to the edition that created it.
   */
  public final IdentityHashMap editionByPeriod = new IdentityHashMap();

  /**
   * Closed and cleared in releaseSourceInternal.
   */
  public DiscSession session;

  public IsoMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, LoadErrorHandlingPolicy loadErrorPolicy) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
    this.loadErrorPolicy = loadErrorPolicy;
    LocalConfiguration t = mediaItem.localConfiguration;
    int e = -1;
    if (t != null) {
      String f = t.uri.getFragment();
      if (f != null && f.startsWith("edition=")) {
        // Example: fragment edition=2 gives 2, while edition=abc keeps -1.
        try { e = Integer.parseInt(f.substring(8)); } catch (NumberFormatException ignored) {}
      }
    }
    this.initialEdition = e;
    this.selectedEdition = initialEdition;
  }

  @Override
  public final void prepareSourceInternal(TransferListener transferListener) {
    super.prepareSourceInternal(transferListener);
    // A missing local configuration loads from Uri.EMPTY; the last argument of startLoading is the
    // Loader's default minimum retry count before an error is fatal.
    loader = new Loader("IsoMediaSource");
    LocalConfiguration s = mediaItem.localConfiguration;
    Uri u = s != null ? s.uri : Uri.EMPTY;
    IsoLoadable l = new IsoLoadable(mediaItem, dataSourceFactory, u);
    loader.startLoading(l, new IsoLoadCallback(this, 4), 3);
  }

  @Override
  public final MediaItem getMediaItem() { return mediaItem; }

  @Override
  public final MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    // Throws NullPointerException if the selected edition has not been prepared yet.
    BaseMediaSource delegate = Preconditions.checkNotNull((BaseMediaSource) periodsByEdition.get(
        Integer.valueOf(selectedEdition)));
    MediaPeriod period = delegate.createPeriod(id, allocator, startPositionUs);
    // Recording the edition lets releasePeriod find the right child even after selectedEdition
    // changes.
    editionByPeriod.put(period, Integer.valueOf(selectedEdition));
    return period;
  }

  @Override
  public final void releasePeriod(MediaPeriod period) {
    Integer edition = (Integer) editionByPeriod.remove(period);
    // Periods not found in the map fall back to the currently selected edition's child.
    BaseMediaSource delegate = Preconditions.checkNotNull(
        edition != null ? (BaseMediaSource) periodsByEdition.get(edition) : (BaseMediaSource) periodsByEdition.get(
            Integer.valueOf(selectedEdition)));
    delegate.releasePeriod(period);
  }

  @Override
  public final void releaseSourceInternal() {
    super.releaseSourceInternal();
    // release(null) stops any running IsoLoadable with no callback to run after release.
    if (loader != null) { loader.release(null); loader = null; }
    if (session != null) { session.close(); session = null; }
    preparedTracks = null;
    pendingTracks = null;
    loadError = null;
    periodsByEdition.clear();
    streamsByEdition.clear();
    editionByPeriod.clear();
  }

  @Override
  public final void onChildSourceInfoRefreshed(Integer edition, BaseMediaSource delegate, Timeline timeline) {
    // Every edition's timeline is kept, but only the selected one reaches the player; the Integer
    // is unboxed against the int, so this compares values.
    streamsByEdition.put(edition, timeline);
    if (edition == selectedEdition) refreshSourceInfo(timeline);
  }

  @Override
  public final void maybeThrowSourceInfoRefreshError() throws IOException {
    // The parse error takes precedence, then the Loader's own error, then errors from prepared
    // children.
    if (loadError != null) throw loadError;
    if (loader != null) loader.maybeThrowError();
    super.maybeThrowSourceInfoRefreshError();
  }

  /**
   * Builds, caches and prepares the child source for edition e, or does nothing if the validated
   * edition already has one. The first non-null of the session's SACD TOC, Blu-ray title set and
   * DVD titles is used, in that order. Each produces one progressive source per track, clip or
   * cell group, concatenated with its estimated duration in milliseconds as the placeholder.
   * Throws IOException when the parsed disc yields nothing playable.
   */
  public static void prepareEdition(IsoMediaSource s, int e, DiscSession l) throws IOException {
    int b = l.validateTrack(e);
    HashMap p = s.periodsByEdition;
    // An existing entry was both stored and prepared at the end of an earlier call, so building
    // again would add a second child.
    if ((BaseMediaSource) p.get(b) != null) return;

    int edition = l.validateTrack(b);
    LoadErrorHandlingPolicy pol = s.loadErrorPolicy;
    Uri uri = l.uri;
    MediaItem item = l.mediaItem;
    ConcatenatingMediaSource2 built;

    // SACD edition
    TrackSet sacd = l.sacdToc;
    if (sacd != null) {
      // 按用户选择的区域过滤
      FrameTimeline area = (FrameTimeline) sacd.extra;
      FrameTimeline secondary = (FrameTimeline) sacd.items;
      // Edition 0 prefers the area in items and edition 1 the one in extra, each falling back to
      // the other; any other index takes extra, then items, and throws only when both are missing.
      if (edition == 0) {
        if (secondary != null) area = secondary;
      } else if (edition == 1) {
        if (area == null) area = secondary;
      } else if (area == null) {
        if (secondary == null) throw new IllegalStateException("SACD has no playable area");
        area = secondary;
      }

      // Reached when edition 0 or 1 finds neither area.
      if (area == null) throw new IOException("SACD: no audio area found (editionIndex="
          + edition + ")");
      ConcatenatingMediaSource2.Builder bld = new ConcatenatingMediaSource2.Builder();
      bld.setMediaItem(item);
      boolean hasTracks = false;
      for (FrameTiming track : (ArrayList<FrameTiming>) area.frames) {
        long dur = track.durationUs;
        // Tracks without a positive duration are left out of the concatenation.
        if (dur <= 0) continue;
        // Example: startSector 1000 and sectorCount 500 give a clip starting at byte 2,048,000
        // with length 1,024,000, using 2048-byte sectors.
        long skip = track.startSector * 2048L;
        long sectors = track.sectorCount;
        long sz = sectors * 2048L;
        // codingType 1 selects the DST MIME type; every other value gives plain DSD.
        String mime = area.codingType == 1 ? "audio/vnd.dst" : "audio/vnd.dsd";
        ClipDataSourceFactory st = new ClipDataSourceFactory(
            l.dataSourceFactory, new long[]{skip}, new long[]{sz}, 0L, sz, false);
        DiscExtractorFactory trackExtractors = new DiscExtractorFactory(area.channelCount, dur, sectors, mime);
        ClipExtractorFactory src = new ClipExtractorFactory(trackExtractors, 27);
        DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
        LoadErrorHandlingPolicy policy = Preconditions.checkNotNull(pol,
            "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct and pass an instance in order to retain the old behavior.");
        ClippingConfiguration.Builder clipping = new ClippingConfiguration.Builder();
        DrmConfiguration.Builder drm = new DrmConfiguration.Builder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitles = ImmutableList.of();
        LiveConfiguration.Builder live = new LiveConfiguration.Builder();
        RequestMetadata request = RequestMetadata.EMPTY;
        // Area type, track index and byte offset together make the cache key distinct per track.
        String key = DiscParser.createCacheKey(item,
            "sacd:" + area.type + ":" + track.index + ":" + skip);
        Preconditions.checkState(true);
        LocalConfiguration localConfig;
        if (uri != null) {
          localConfig = new LocalConfiguration(uri, null, drm.scheme != null ? new DrmConfiguration(drm) : null, streamKeys, key,
              subtitles, C.TIME_UNSET);
        } else {
          localConfig = null;
        }
        MediaItem tItem = new MediaItem("", new ClippingProperties(clipping), localConfig, new LiveConfiguration(live), MediaMetadata.EMPTY, request);
        Preconditions.checkNotNull(localConfig);
        DrmSessionManager drmManager = drmProvider.get(tItem);
        // The second argument is the track's placeholder duration, converted from microseconds to
        // milliseconds.
        bld.add(new ProgressiveMediaSource(tItem, st, src, drmManager, policy,
            ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES, true, null),
            dur / 1000L);
        hasTracks = true;
      }
      if (!hasTracks) throw new IOException("SACD: no playable tracks found in "
          + (area.type == 0 ? "stereo" : "multi-channel") + " area");
      built = bld.build();
    } else {
      // Blu-ray edition
      TitleSet bd = l.titleSet;
      if (bd != null) {
        FileSystem t = Preconditions.checkNotNull(l.fileSystem);
        PlaylistEntry selected = (PlaylistEntry) bd.first;
        PlaylistEntry pl;
        List playlists = (ArrayList) bd.titles;
        // An edition outside the playlist list falls back to the title set's default playlist.
        if (edition >= 0 && edition < playlists.size()) pl = (PlaylistEntry) playlists.get(edition);
        else pl = selected;
        HashMap codecs = (HashMap) bd.clipInfos;
        if (pl != selected) {
          // 非默认播放列表：重新扫描其引用片段的信息。
          codecs = DiscParser.loadClipInfos(l.dataSource, t, pl, codecs);
        }

        ConcatenatingMediaSource2.Builder bld = new ConcatenatingMediaSource2.Builder();
        bld.setMediaItem(item);
        boolean hasTracks = false;
        for (Segment m : (ArrayList<Segment>) pl.items) {
          ClipInfo codec = (ClipInfo) codecs.get(m.label);
          String clipName = m.label;
          String path = "BDMV/STREAM/" + clipName + ".m2ts";
          FileEntry sh = t.getFile(path);
          // Segments whose .m2ts file is absent from the file system are skipped rather than
          // failing the edition.
          if (sh == null) continue;

          long dur = m.getDurationUs();
          if (dur <= 0 && codec != null) {
            // Ticks count at 45000 per second: 90000 ticks become 2,000,000 µs, rounded down.
            dur = Util.scaleTimestamp(
                codec.durationTicks, 1000000L,
                45000L, RoundingMode.DOWN);
          }

          // Fall back to a duration estimated from the clip size (~40 Mbit/s) if it is unknown.
          long effDur = dur;
          long clipBytes = sh.size;
          if (effDur <= 0) {
            // Example: a 50,000,000-byte clip gives 50,000,000 × 8,000,000 / 40,000,000 =
            // 10,000,000 µs; a clip under 5 bytes gives 0 and is skipped.
            effDur = clipBytes * 8_000_000L / 40_000_000L;
            if (effDur <= 0) continue;
          }

          // Byte range of the clip, aligned to 192-byte source packets.
          long cStart = m.startUs;
          long cEnd = m.endUs;
          long startOffset = 0L, endOffset = clipBytes;
          if (codec != null && !codec.entryPoints.isEmpty()) {
            // Entry points map the segment's start and end times to byte offsets in the clip; an
            // end of Long.MAX_VALUE, or one not after the start, falls back to the clip size.
            startOffset = DiscParser.findTimeOffset(codec.entryPoints, cStart, true);
            endOffset = DiscParser.findTimeOffset(codec.entryPoints, cEnd, false);
            if (endOffset == Long.MAX_VALUE || endOffset <= startOffset) endOffset = clipBytes;
          }
          // Example: start 1000 rounds down to 960 and end 5000 rounds up to 5184, both capped at
          // the clip size.
          startOffset = Math.min(clipBytes, (startOffset / 192) * 192);
          endOffset = Math.min(clipBytes, ((endOffset + 191) / 192) * 192);
          // Happens when the aligned start lies at or past the clip end; such segments are
          // skipped.
          if (endOffset <= startOffset) continue;

          ClipDataSourceFactory st = new ClipDataSourceFactory(
              l.dataSourceFactory, sh.extentStarts, sh.extentLengths, startOffset, endOffset - startOffset, true);

          // Gets effDur rather than dur, so the size-based estimate also reaches the extractor.
          ClipSpec demuxInfo = new ClipSpec(codec, startOffset, cStart, effDur);

          ClipExtractorFactory src = new ClipExtractorFactory(demuxInfo, 27);
          DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
          LoadErrorHandlingPolicy policy = Preconditions.checkNotNull(pol,
              "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct and pass an instance in order to retain the old behavior.");
          ClippingConfiguration.Builder clipping = new ClippingConfiguration.Builder();
          DrmConfiguration.Builder drm = new DrmConfiguration.Builder();
          List streamKeys = Collections.emptyList();
          ImmutableList subtitles = ImmutableList.of();
          LiveConfiguration.Builder live = new LiveConfiguration.Builder();
          RequestMetadata request = RequestMetadata.EMPTY;
          // The start offset in the key keeps two segments of the same clip apart.
          String key = DiscParser.createCacheKey(item, "bdmv:" + clipName + ":" + startOffset);
          Preconditions.checkState(true);
          LocalConfiguration localConfig;
          if (uri != null) {
            localConfig = new LocalConfiguration(uri, null, drm.scheme != null ? new DrmConfiguration(drm) : null, streamKeys, key,
                subtitles, C.TIME_UNSET);
          } else {
            localConfig = null;
          }
          MediaItem tItem = new MediaItem("", new ClippingProperties(clipping), localConfig, new LiveConfiguration(live), MediaMetadata.EMPTY, request);
          Preconditions.checkNotNull(localConfig);
          DrmSessionManager drmManager = drmProvider.get(tItem);
          bld.add(new ProgressiveMediaSource(tItem, st, src, drmManager, policy,
            ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES, true, null),
              effDur / 1000L);
          hasTracks = true;
        }
        if (!hasTracks) throw new IOException("Blu-ray: no playable M2TS clips found");
        built = bld.build();
      } else {
        // DVD edition fallback
        TrackSet dvdDisc = l.dvdTitles;
        if (dvdDisc == null) throw new IOException("ISO: unsupported parsed media");

        DvdTitle t2;
        ArrayList titles = (ArrayList) dvdDisc.items;
        // Out-of-range editions play the disc's default title held in extra.
        if (edition >= 0 && edition < titles.size()) t2 = (DvdTitle) titles.get(edition);
        else t2 = (DvdTitle) dvdDisc.extra;

        byte[] tname = t2.name != null
            ? t2.name.getBytes(StandardCharsets.UTF_8)
            : null;

        // 将单元格分组：当前组已含长单元（≥1 秒）时，带 seamless 标记的长单元开始新的一组；
        // 只含短单元的末尾组不会加入。
        List<CellGroup> cc = new ArrayList();
        ArrayList run = new ArrayList();
        boolean hasLongCell = false;
        for (DvdCell cell : (ArrayList<DvdCell>) t2.cells) {
          long dur = cell.durationUs;
          // Cells without a positive duration are dropped before grouping and never reach any
          // group.
          if (dur <= 0) continue;
          boolean isLong = dur >= 1000000L;
          // A seamless long cell stays in the current group while that group has no long cell yet.
          // Example with durations 0.5 s, 3 s, then 2 s seamless and 0.2 s: the 2 s cell starts a
          // second group, giving [0.5, 3] and [2, 0.2].
          if (isLong && cell.seamless && hasLongCell) {
            cc.add(new CellGroup(run));
            run = new ArrayList();
            hasLongCell = false;
          }
          run.add(cell);
          hasLongCell |= isLong;
        }
        if (hasLongCell) cc.add(new CellGroup(run));

        // Per-group seek index: byte offsets and times of the title's nav sectors inside each
        // cell, located by binary search.
        final List<SeekIndex> navIndices = new ArrayList(cc.size());
        for (CellGroup chapter : cc) {
          ArrayList vo = new ArrayList();
          ArrayList ls = new ArrayList();
          // vob and lb are the group-relative byte and time offsets of the current cell's start,
          // summed over earlier cells.
          long vob = 0, lb = 0;
          for (DvdCell cell : (ArrayList<DvdCell>) chapter.cells) {
            long ce = cell.lastSector;
            long cs = cell.firstSector;
            long dur2 = cell.durationUs;
            // Single-sector cells and cells without duration add nothing to the index, but they
            // still advance both offsets.
            if (ce > cs && dur2 > 0) {
              long range = (ce - cs) + 1;
              long[] fts = t2.navStartSectors;
              // The binary search finds the first nav time at or after the cell start. It assumes
              // navStartSectors is sorted ascending.
              int lo = 0, hi = fts.length;
              while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (fts[mid] < cs) lo = mid + 1; else hi = mid;
              }
              for (int i2 = lo; i2 < fts.length; i2++) {
                long t = fts[i2];
                // Because the sectors are sorted, the scan can stop at the first nav sector past
                // the cell.
                if (t > cell.lastSector) break;
                long cmRel = t - cs;
                vo.add(Long.valueOf(vob + cmRel * 2048L));
                // Times are interpolated linearly across the cell's sectors: a cell of sectors 100
                // to 199 lasting 4,000,000 µs maps a nav sector at 150 to byte vob + 102,400 and
                // time lb + 2,000,000.
                ls.add(Long.valueOf(lb + cmRel * dur2 / range));
              }
            }
            vob += cell.byteCount;
            lb += dur2;
          }
          // A null entry keeps navIndices aligned with cc by position when a group has no nav
          // sectors.
          if (vo.isEmpty()) {
            navIndices.add(null);
            continue;
          }
          long[] arr = new long[vo.size()];
          long[] lbArr = new long[ls.size()];
          for (int i = 0; i < vo.size(); i++) {
            arr[i] = ((Long) vo.get(i)).longValue();
            lbArr[i] = ((Long) ls.get(i)).longValue();
          }
          long cb = chapter.durationUs;
          navIndices.add(new SeekIndex(cb, arr, lbArr));
        }

        ConcatenatingMediaSource2.Builder bld = new ConcatenatingMediaSource2.Builder();
        bld.setMediaItem(item);
        for (int ch = 0; ch < cc.size(); ch++) {
          CellGroup con = cc.get(ch);
          // Placeholder duration in milliseconds for the concatenation.
          long dur = con.durationUs / 1000;
          SeekIndex idx = navIndices.get(ch);

          // Reads the group's cells as one byte stream over their extents, starting at zero and
          // spanning totalBytes.
          ClipDataSourceFactory st = new ClipDataSourceFactory(l.dataSourceFactory, con.offsets, con.lengths, 0L, con.totalBytes, false);

          DvdTitleCapabilities demuxInfo = new DvdTitleCapabilities(t2, tname, idx);
          ClipExtractorFactory src = new ClipExtractorFactory(demuxInfo, 27);
          DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
          LoadErrorHandlingPolicy policy = Preconditions.checkNotNull(pol,
              "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct and pass an instance in order to retain the old behavior.");
          ClippingConfiguration.Builder clipping = new ClippingConfiguration.Builder();
          DrmConfiguration.Builder drm = new DrmConfiguration.Builder();
          List streamKeys = Collections.emptyList();
          ImmutableList subtitles = ImmutableList.of();
          LiveConfiguration.Builder live = new LiveConfiguration.Builder();
          RequestMetadata request = RequestMetadata.EMPTY;
          // The key uses the edition and group index, unlike the SACD and Blu-ray keys, which
          // include byte offsets.
          String key = DiscParser.createCacheKey(item, "dvd:" + edition + ":" + ch);
          Preconditions.checkState(true);
          LocalConfiguration localConfig;
          if (uri != null) {
            localConfig = new LocalConfiguration(uri, null, drm.scheme != null ? new DrmConfiguration(drm) : null, streamKeys, key,
                subtitles, C.TIME_UNSET);
          } else {
            localConfig = null;
          }
          MediaItem tItem = new MediaItem("", new ClippingProperties(clipping), localConfig, new LiveConfiguration(live), MediaMetadata.EMPTY, request);
          Preconditions.checkNotNull(localConfig);
          DrmSessionManager drmManager = drmProvider.get(tItem);
          bld.add(new ProgressiveMediaSource(tItem, st, src, drmManager, policy,
            ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES, true, null),
              dur);
        }

        // Checked after the loop, so an empty group list throws before an empty concatenation is
        // built.
        if (cc.isEmpty()) throw new IOException("DVD: no playable cells found");
        built = bld.build();
      }
    }
    // Stored and prepared under the validated index b, the same key the early return checks.
    p.put(b, built);
    s.prepareChildSource(b, built);
  }
}
