/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor.text;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorOutput;

/** Plain stand-in: passes every track through untranscoded. */
public final class SubtitleTranscodingExtractorOutput extends ForwardingExtractorOutput {
    public SubtitleTranscodingExtractorOutput(ExtractorOutput output, SubtitleParser.Factory factory) {
        super(output);
    }

    public void resetSubtitleParsers() {}
}
