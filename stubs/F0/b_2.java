/*
 * Stand-in for the engine's extractor factory of one clip (media3's ProgressiveMediaExtractor.Factory
 * of a ProgressiveMediaSource, kind 27): the engine demuxes the clip's M2TS, program stream or SACD
 * sectors as its info describes (ClipSpec, DvdTitleCapabilities, DiscExtractorFactory). Not rebuilt.
 */
package F0;

public final class b_2 {
  public final Object info;

  public b_2(Object info, int kind) {
    this.info = info;
  }
}
