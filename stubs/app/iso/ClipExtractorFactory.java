/*
 * Stand-in for the engine's extractor factory of one clip (media3's ProgressiveMediaExtractor.Factory
 * of a ProgressiveMediaSource, kind 27): the engine demuxes the clip's M2TS, program stream or SACD
 * sectors as its info describes (ClipSpec, DvdTitleCapabilities, DiscExtractorFactory). Not rebuilt.
 */
package app.iso;

public final class ClipExtractorFactory {
  public final Object info;

  public ClipExtractorFactory(Object info, int kind) {
    this.info = info;
  }
}
