package mmt;

import android.util.LongSparseArray;

import androidx.media3.common.C;
import androidx.media3.common.Format;

/** One asset of an MP table, with what its descriptors tell about it. */
public final class AssetDescriptor {
  /** The packet id that carries the asset. */
  public final int assetId;
  /** The four-character asset type, for example 'hev1' or 'mp4a'. */
  public final int assetType;
  public String language;

  /** MPU timestamp descriptor: MPU sequence number to 64-bit NTP presentation time. */
  public final LongSparseArray<Long> mpuTimestamps = new LongSparseArray<>();
  /** MPU extended timestamp descriptor: MPU sequence number to access unit offsets. */
  public final LongSparseArray<PacketMapping> packetMappings = new LongSparseArray<>();
  public int timescale;

  /** Video component descriptor. */
  public boolean hasVideoInfo;
  public int frameRateNumerator;
  public int frameRateDenominator;

  /** Audio component descriptor: stream content (3 AAC, 4 ALS) and stream type (17 LATM, 28 raw). */
  public boolean hasAudioInfo;
  public int audioType = -1;
  public int audioSubtype = -1;
  public int audioConfig = Format.NO_VALUE;
  public int sampleRate = C.RATE_UNSET_INT;

  /** MPEG-4 audio extension descriptor: the AudioSpecificConfig, if sent. */
  public boolean hasCodecConfig;
  public byte[] codecConfig;

  /** Data component descriptor of timed text. */
  public boolean hasSubtitleInfo;
  public boolean subtitleSupported;
  public boolean superimpose;
  public int timeMode;
  public int resolutionShift;
  public boolean hasReferenceTime;
  public long referenceTime;

  public AssetDescriptor(int assetId, int assetType) {
    this.assetId = assetId;
    this.assetType = assetType;
  }
}
