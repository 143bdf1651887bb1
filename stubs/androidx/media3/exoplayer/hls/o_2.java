/*
 * Stand-in for the tracker of HLS variant URLs in ExoPlayer's HLS module (AndroidX media3, not
 * served here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.window.core.e_2;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import manifest.Rendition;
import manifest.UriOverrides;

import tracking.VariantUrls;

public class o_2 {
    public boolean k;
    public e_2 b;
    public List<VariantUrls> d = new ArrayList<>();
    public List<Object> e = new ArrayList<>();
    public List<Object> f = new ArrayList<>();
    public List<Object> g = new ArrayList<>();
    public Set<String> h = new HashSet<>();
    public Set<String> i = new HashSet<>();
    public Object m;

    public static Uri.Builder b(Uri baseUrl, UriOverrides overrides) {
        return baseUrl.buildUpon();
    }

    public static void d(Rendition rendition, List<Object> groups, ImmutableList.Builder<Uri> variants,
            ImmutableList.Builder<Uri> baseUrls) {
    }

    public void e(long delayMs) {
    }
}
