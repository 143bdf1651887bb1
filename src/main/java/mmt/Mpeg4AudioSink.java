/*
 * Builds an audio Format from the constructor's language, channel count, MIME type and optional
 * codec data, and writes payload bytes to one TrackOutput as samples. createTracks must run first,
 * since it sets the track output and the format id. Each sample then runs startSample, one or more
 * consume calls and outputSample, which commits the sample with the timestamp and byte total
 * gathered in between. reset drops a pending sample without writing it.
 */
package mmt;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.AacUtil;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import sink.PacketSink;

import tracks.TrackIdAllocator;

/** Writes the consumed payload data to a single track, one sample per started unit. */
public final class Mpeg4AudioSink implements PacketSink {
  private static final long TIME_UNSET = C.TIME_UNSET;

  public final String language;
  public final int channelCount;
  public final String mimeType;

  public TrackOutput output;
  public byte[] codecData;
  public String id;
  /**
   * TIME_UNSET means no sample is open; sampleBytes counts bytes handed to output since the last
   * startSample.
   */
  public long timestampUs;
  public int sampleBytes;

  public Mpeg4AudioSink(int channelCount, String language, String mimeType, byte[] codecData) {
    this.language = language;
    this.channelCount = channelCount;
    this.mimeType = mimeType;
    this.codecData = codecData;
    timestampUs = TIME_UNSET;
  }

  @Override
  public void reset() {
    timestampUs = TIME_UNSET;
    sampleBytes = 0;
  }

  /**
   * For audio/mp4a-latm with codec data, the AudioSpecificConfig supplies codecs and sample rate
   * and overrides the constructor's channel count; if it fails to parse, a warning is logged and
   * the constructor values stay. Null or empty codec data adds no initialization data.
   */
  public Format createFormat() {
    Format.Builder builder = new Format.Builder();
    builder.language = language;
    builder.containerMimeType = MimeTypes.getMimeType("video/mmt-tlv");
    builder.sampleMimeType = MimeTypes.getMimeType(mimeType);
    builder.id = id;
    builder.channelCount = channelCount;
    if (codecData != null && codecData.length > 0) {
      builder.initializationData = ImmutableList.of(codecData);
      if ("audio/mp4a-latm".equals(mimeType)) {
        try {
          AacUtil.Config config = AacUtil.parseAudioSpecificConfig(codecData);
          builder.codecs = config.codecs;
          builder.sampleRate = config.sampleRate;
          builder.channelCount = config.channelCount;
        } catch (ParserException | RuntimeException e) {
          Log.w("MmtpReader", "Ignoring malformed raw AAC AudioSpecificConfig", e);
        }
      }
    }
    return new Format(builder);
  }

  @Override
  public void consume(ParsableByteArray data) {
    // Requires createTracks to have run. Bytes add to the size of the current sample.
    int sampleSize = data.bytesLeft();
    Objects.requireNonNull(output).sampleData(sampleSize, data);
    sampleBytes += sampleSize;
  }

  @Override
  public void startSample(int flags, long presentationTimeUs) {
    timestampUs = presentationTimeUs;
    sampleBytes = 0;
  }

  @Override
  public void outputSample() {
    // Emits only when startSample set a timestamp and bytes arrived, so a repeat call without a
    // new startSample writes nothing; every sample is flagged as a key frame.
    if (timestampUs != TIME_UNSET && sampleBytes != 0) {
      Objects.requireNonNull(output).sampleMetadata(timestampUs, C.BUFFER_FLAG_KEY_FRAME, sampleBytes, 0, null);
      timestampUs = TIME_UNSET;
      sampleBytes = 0;
    }
  }

  @Override
  public void createTracks(ExtractorOutput extractorOutput, TrackIdAllocator queue) {
    // generateNewId runs before formatId and trackId are read from the allocator.
    queue.generateNewId();
    queue.checkInitialized();
    // The id must be set before createFormat, which copies it into the format.
    id = queue.formatId;
    queue.checkInitialized();
    // Type 1 is one of the types LanguageExtractorOutput wraps.
    output = extractorOutput.track(queue.trackId, C.TRACK_TYPE_AUDIO);
    output.format(createFormat());
  }
}
