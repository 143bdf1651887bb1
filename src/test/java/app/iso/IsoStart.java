/*
 * Runs as a manual tool inside the Robolectric runner: it prepares IsoMediaSource on an image
 * named by a system property, using the app's own upstream data source factory instead of a
 * counting test source, then prints every edition and each clip of the selected edition with its
 * duration, byte range and extents. It waits on the main looper with no time limit until a
 * timeline or load error arrives.
 */
package app.iso;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.ClipDataSourceFactory;
import androidx.media3.datasource.DataSource;
import app.media.AudioOption;
import com.valvivik.flutter_ant_video.exoplayer.ExoBuild;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * The start: prepares IsoMediaSource on the image named by -Diso.file=path[#edition=N] and prints
 * the editions and each clip of the selected edition with its duration and byte range, reading the
 * image through the player's DefaultDataSource.
 */
@RunWith(RobolectricTestRunner.class)
public class IsoStart {
  private Timeline timeline;

  @Test
  public void start() throws Exception {
    String arg = System.getProperty("iso.file");
    // Without the property the run fails with this usage text.
    assertNotNull("-Diso.file=<image path>[#edition=N]", arg);
    int hash = arg.indexOf('#');
    // Everything before the first '#' is the path; with no '#', the whole argument is.
    File file = new File(hash < 0 ? arg : arg.substring(0, hash));
    // What follows '#', such as edition=1, becomes the URI fragment the edition is chosen by; no
    // '#' leaves the fragment null.
    Uri uri = Uri.fromFile(file).buildUpon().fragment(hash < 0 ? null : arg.substring(hash + 1)).build();
    // The player's data source, as ExoBuild builds it: DefaultDataSource over the HTTP source.
    DataSource.Factory dataSources = ExoBuild.INSTANCE.buildUpstreamDataSourceFactory(
        RuntimeEnvironment.getApplication(), ExoBuild.INSTANCE.buildHttpDataSourceFactory());
    IsoMediaSource source = new IsoMediaSource(MediaItem.fromUri(uri), dataSources, new DefaultLoadErrorHandlingPolicy());
    MediaSource.MediaSourceCaller caller = (s, t) -> timeline = t;
    source.prepareSource(caller, null);
    // No time limit: a source that never reports keeps this loop running.
    while (timeline == null && source.loadError == null) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Turns a recorded load error into an exception before anything is printed.
    source.maybeThrowSourceInfoRefreshError();
    System.out.println();
    // preparedTracks holds one AudioOption per edition; the one whose index equals selectedEdition
    // is marked selected.
    for (Object edition : source.preparedTracks) {
      AudioOption o = (AudioOption) edition;
      System.out.printf("edition %d%s: %s, %.3f s%n", o.index, o.index == source.selectedEdition ? " (selected)" : "",
          o.label, o.durationUs / 1e6);
    }
    for (int i = 0; i < timeline.windowDurationsUs.length; i++) {
      ProgressiveMediaSource clip = (ProgressiveMediaSource) source.createPeriod(new MediaPeriodId(i), null, 0).source;
      ClipDataSourceFactory bytes = (ClipDataSourceFactory) clip.dataSourceFactory;
      StringBuilder extents = new StringBuilder();
      // Each extent prints as offset+length in the image.
      for (int e = 0; e < bytes.offsets.length; e++) extents.append(' ').append(bytes.offsets[e]).append('+').append(bytes.lengths[e]);
      // The clip's byte range runs from start to start + length, printed beside the extents and
      // the extractor info's class name.
      System.out.printf("clip %d: %.3f s, bytes %d-%d of image extents%s (%s)%n", i, timeline.windowDurationsUs[i] / 1e6,
          bytes.start, bytes.start + bytes.length, extents, clip.extractorFactory.info.getClass().getSimpleName());
    }
    source.releaseSource(caller);
  }
}
