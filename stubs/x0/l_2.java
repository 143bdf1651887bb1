/*
 * Stand-in for media3's CompositeMediaSource (engine, not served here): prepares child sources and
 * hands each child's timeline to onChildSourceInfoRefreshed; releases them with itself.
 */
package x0;

import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class l_2 extends a_2 {
  private final LinkedHashMap<a_2, Caller> children = new LinkedHashMap<>();
  private TransferListener transferListener;

  @Override
  public void s(TransferListener transferListener) {
    this.transferListener = transferListener;
  }

  @Override
  public void w() {
    for (Map.Entry<a_2, Caller> child : children.entrySet()) child.getKey().releaseSource(child.getValue());
    children.clear();
  }

  @Override
  public void q() throws IOException {
    for (a_2 child : children.keySet()) child.q();
  }

  /** prepareChildSource */
  public final void E(Object id, a_2 child) {
    Caller caller = (source, timeline) -> D(id, source, timeline);
    children.put(child, caller);
    child.prepareSource(caller, transferListener);
  }

  /** onChildSourceInfoRefreshed */
  public abstract void D(Object id, a_2 child, Timeline timeline);
}
