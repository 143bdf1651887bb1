/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

/** Tells the transfer listeners of a data source's transfers. */
public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    protected final void transferInitializing(DataSpec spec) {
        for (TransferListener l : listeners) l.onTransferInitializing(this, spec, isNetwork);
    }

    protected final void transferStarted(DataSpec spec) {
        dataSpec = spec;
        for (TransferListener l : listeners) l.onTransferStart(this, spec, isNetwork);
    }

    protected final void bytesTransferred(int count) {
        for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, isNetwork, count);
    }

    protected final void transferEnded() {
        if (dataSpec == null) return;
        for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
