package app.iso;

import app.disc.TrackSet;
import app.dolbyvision.PlaylistEntry;
import app.dolbyvision.Segment;
import app.dvd.DvdTitle;
import app.media.AudioOption;
import app.titles.TitleSet;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Locale;

/** The editions a disc offers: its Blu-ray playlists or its DVD titles, in list order. */
public final class EditionLists {
  private EditionLists() {}

  /** One edition a playlist, labelled with its name; the first (the best ranked) is the default. */
  public static ImmutableList<AudioOption> forBluRay(TitleSet disc) {
    ImmutableList.Builder<AudioOption> out = ImmutableList.builder();
    for (int i = 0; i < disc.titles.size(); i++) {
      PlaylistEntry pl = disc.titles.get(i);
      long duration = 0;
      for (Segment s : (ArrayList<Segment>) pl.items) duration += s.getDurationUs();
      out.add(new AudioOption(i == 0, pl.id, i, duration));
    }
    return out.build();
  }

  /** One edition a title, "Title N"; the default title of the set is the default. */
  public static ImmutableList<AudioOption> forDvd(TrackSet disc) {
    ImmutableList.Builder<AudioOption> out = ImmutableList.builder();
    ArrayList<DvdTitle> titles = (ArrayList<DvdTitle>) disc.items;
    for (int i = 0; i < titles.size(); i++) {
      DvdTitle t = titles.get(i);
      out.add(new AudioOption(t == disc.extra, String.format(Locale.US, "Title %d", i + 1), i,
          t.getTotalDurationUs()));
    }
    return out.build();
  }
}
