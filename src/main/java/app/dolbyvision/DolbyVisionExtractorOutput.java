/*
 * Routes video tracks from a wrapped extractor so that a Dolby Vision track and the track it
 * references feed one shared DolbyVisionSampleWriter, which writes merged samples to a single
 * output track. Tracks of other types, and ids absent from the TitleSet, pass straight to the
 * wrapped output. Each pairing is stored in the writers map under both track ids. Whichever track
 * of a pair is requested first creates the writer, and the other track later receives its queue
 * from the map.
 */
package app.dolbyvision;

import androidx.media3.extractor.DummyTrackOutput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.HashMap;
import java.util.Iterator;

public final class DolbyVisionExtractorOutput extends ForwardingExtractorOutput {
    /**
     * Maps a track id to its DolbyVisionSampleWriter; both ids of a pair map to the same writer
     * instance.
     */
    public final HashMap writers;
    public final TitleSet titleSet;

    public DolbyVisionExtractorOutput(ExtractorOutput base, TitleSet titles) {
        super(base);
        this.titleSet = titles;
        this.writers = new HashMap();
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Type 2 is media3's video track type; only video tracks take part in pairing.
        if (type != 2) {
            return this.output.track(id, type);
        }

        Track track = (Track) this.titleSet.tracks.get(id);
        if (track == null) {
            return this.output.track(id, type);
        }

        DolbyVisionSampleWriter writer = (DolbyVisionSampleWriter) this.writers.get(id);
        // A writer cached by an earlier call: the track carrying the Dolby Vision config gets the
        // enhancement queue, and the other track gets the base queue.
        if (writer != null) {
            boolean primary = track.hasDvConfig;
            SampleQueue selected;
            if (primary) {
                selected = writer.secondaryQueue;
            } else {
                selected = writer.primaryQueue;
            }
            return selected;
        }

        // When no reference track resolves, the enhancement track's samples go to a
        // DummyTrackOutput and are discarded.
        if (track.hasDvConfig) {
            Track reference = this.titleSet.getReferenceTrack(track);
            if (reference != null) {
                DolbyVisionSampleWriter created = getOrCreateWriter(reference, track);
                return created.secondaryQueue;
            }
            return new DummyTrackOutput();
        }

        // Use a profile 7 track referencing this one only if exactly one such track exists.
        Track selectedReference = null;
        Track firstMatch = null;
        Track primaryCandidate = (Track) this.titleSet.tracks.get(id);
        Iterator tracks = this.titleSet.tracks.values().iterator();
        while (true) {
            if (!tracks.hasNext()) {
                selectedReference = firstMatch;
                break;
            }

            Track candidate = (Track) tracks.next();
            if (!candidate.hasDvConfig || candidate.profile != 7) {
                continue;
            }

            // A non-negative referenceTrackId must equal this id and pass isReferenceOf; otherwise
            // the TitleSet resolves the reference, and its id must equal this id.
            int referenceId = candidate.referenceTrackId;
            boolean matches;
            if (referenceId >= 0) {
                if (referenceId != id) {
                    continue;
                }
                matches = TitleSet.isReferenceOf(primaryCandidate, candidate);
                if (!matches) {
                    continue;
                }
            } else {
                Track reference = this.titleSet.getReferenceTrack(candidate);
                if (reference == null) {
                    continue;
                }
                if (reference.id != id) {
                    continue;
                }
            }

            // A second match breaks out before selectedReference is assigned, so it stays null and
            // no pairing happens; it is set only when the iterator runs out.
            if (firstMatch != null) {
                break;
            }
            firstMatch = candidate;
        }

        if (selectedReference != null) {
            DolbyVisionSampleWriter created = getOrCreateWriter(track, selectedReference);
            return created.primaryQueue;
        }

        TrackOutput output = this.output.track(id, type);
        int layer = track.layer;
        if (layer == 1 || layer == 2) {
            return new DolbyVisionFormatOutput(output, track);
        }
        return output;
    }

    /**
     * Reuses the writer stored under the secondary id; otherwise opens one video output under the
     * primary id and stores the new writer under both ids, so both tracks' samples reach that one
     * output.
     */
    public DolbyVisionSampleWriter getOrCreateWriter(Track primary, Track secondary) {
        HashMap map = this.writers;
        int key = secondary.id;
        DolbyVisionSampleWriter existing = (DolbyVisionSampleWriter) map.get(key);
        if (existing != null) {
            return existing;
        }
        int primaryKey = primary.id;
        TrackOutput trackOutput = this.output.track(primaryKey, 2);
        DolbyVisionSampleWriter writer = new DolbyVisionSampleWriter(trackOutput, secondary);
        map.put(primaryKey, writer);
        map.put(key, writer);
        return writer;
    }
}
