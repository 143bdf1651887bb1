/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

public class ForwardingExtractorOutput implements ExtractorOutput {
    protected final ExtractorOutput output;

    public ForwardingExtractorOutput(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public TrackOutput track(int id, int type) {
        return output.track(id, type);
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        output.seekMap(seekMap);
    }
}
