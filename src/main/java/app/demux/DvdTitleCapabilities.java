package app.demux;

import app.disc.SeekIndex;
import app.dvd.DvdTitle;

/**
 * What the engine's program stream demuxer gets for one DVD clip: the title (audio and subtitle
 * names and ids), the title's name as UTF-8 (null when it has none) and the clip's nav seek index
 * (null when no nav pack falls in it).
 */
public final class DvdTitleCapabilities {
  public final DvdTitle title;
  public final byte[] name;
  public final SeekIndex seekIndex;

  public DvdTitleCapabilities(DvdTitle title, byte[] name, SeekIndex seekIndex) {
    this.title = title;
    this.name = name;
    this.seekIndex = seekIndex;
  }
}
