/*
 * Runs one of many small jobs picked by an integer kind, with the meaning and type of owner and
 * arg set by that kind and cast inside run. Kinds 0 and 1 drive WorkerPool. Kind 0 runs a
 * PendingTask that dispatch posted to a worker's handler, records it and calls the worker's
 * onTaskDone. Kind 1 is the task WorkerPool.start hands to Worker.start; it moves the worker back
 * to the idle set, unbinds its task key when allowed, and dispatches queued tasks. The other kinds
 * deliver player, HLS manifest, network-type, lock-release and metrics work on whatever thread
 * runs them. All three fields are final and set only by the constructors.
 */
package galnerio.worker;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import analytics.AnalyticsCollector;
import analytics.EventCall;
import analytics.EventTime;
import analytics.MetricsListener;

import androidx.media3.exoplayer.B_2;
import androidx.media3.exoplayer.C_2;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.E_2;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.G_2;
import androidx.media3.exoplayer.J_2;
import androidx.media3.exoplayer.P_2;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.PlaylistTimeline;
import androidx.media3.exoplayer.hls.w_2;
import androidx.profileinstaller.ProfileInstallerInitializer;

import audio.AudioManagers;

import base.Wrapper;

import channel.ResultCall;

import com.google.common.base.Preconditions;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;

import holder.Holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import manifest.Manifest;
import manifest.ManifestCallback;
import manifest.ManifestLoader;
import manifest.Rendition;
import manifest.UriOverrides;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;

import profiling.DelayedTask;
import profiling.Handlers;

import serial.SerialExecutor;

import state.StateHolder;

import tracking.PendingFetch;
import tracking.UrlCache;
import tracking.UrlTracker;
import tracking.UrlType;
import tracking.VariantUrls;

import util.Condition;
import util.ConnectivityReceiver;
import util.ListenerCall;
import util.Log2;
import util.LoopHandler;
import util.ManagerRef;
import util.NetworkTypeObserver;
import util.Platform;
import util.TelephonyListener;

import video.Listener;
import video.ListenerEvent;
import video.VideoOutput;

/**
 * Runnable that runs one of several small tasks, selected by its kind.
 */
public final class WorkerTask implements Runnable {

    /**
     * Selects the branch in run: 0 to 28 have their own cases, and any other value, negative ones
     * included, falls to the default branch.
     */
    public final int kind;
    /**
     * The real type of owner and arg depends on kind and is cast without a check, so a mismatched
     * pair throws ClassCastException only when run executes.
     */
    public final Object owner;
    public final Object arg;

    /**
     * Builds kind 1; the pool goes into arg and the worker into owner, the reverse of what the
     * parameter order might suggest.
     */
    public WorkerTask(WorkerPool pool, Worker worker) {
        this.kind = 1;
        this.arg = pool;
        this.owner = worker;
    }

    /**
     * Builds kind 8 with a Format; the third parameter is never read and only makes this overload
     * distinct.
     */
    public WorkerTask(Holder owner, Format arg, androidx.media3.exoplayer.d_2 unused) {
        this.kind = 8;
        this.owner = owner;
        this.arg = arg;
    }

    /**
     * General form used for every other kind, including the kind 0, 21 and 23 tasks built inside
     * this class.
     */
    public WorkerTask(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    /**
     * Backs kind 23; checking the flag and releasing under the holder's monitor means code that
     * synchronizes on the same holder cannot swap or release the lock between the check and the
     * release.
     */
    private void releaseWifiLock() {
        Holder lockHolder = (Holder) this.owner;
        AtomicBoolean active = (AtomicBoolean) this.arg;
        // The lock is released only if the flag is still true and the holder's value is non-null;
        // otherwise nothing happens.
        synchronized (lockHolder) {
            if (active.get()) {
                WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) lockHolder.value;
                if (wifiLock != null) {
                    wifiLock.release();
                }
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Runs on the worker's handler thread, since WorkerPool.dispatch posts it there with
            // kind 0.
            case 0:
                Worker worker = (Worker) this.owner;
                // getClass() throws NullPointerException at once if owner is null.
                worker.getClass();
                PendingTask task = (PendingTask) this.arg;
                task.runnable.run();
                // lastTask must be set before onTaskDone runs, because kind 1 reads it to find the
                // finished task's key. If the runnable throws, neither line runs.
                worker.lastTask = task;
                // notify that the worker is done with the task
                worker.onTaskDone.run();
                break;

            // Everything below holds the pool's monitor, the same lock taken by enqueue,
            // takeNextTask and dispatch, so the worker sets and key map change together.
            case 1:
                WorkerPool pool = (WorkerPool) this.arg;
                Worker w = (Worker) this.owner;
                synchronized (pool) {
                    // The snapshot is taken before w is added, so the loop below re-dispatches
                    // only workers that were already idle, and w itself gets first pick.
                    HashSet<Worker> oldIdleCopy = new HashSet<>(pool.idleWorkers);
                    pool.busyWorkers.remove(w);
                    pool.idleWorkers.add(w);
                    PendingTask finished = w.lastTask;
                    // Unbind the key from this worker unless the owner still needs the same worker
                    boolean keepsWorker = finished != null && finished.owner != null
                            && ((TaskOwner) finished.owner.value).needsSameWorker();
                    // Example: a task with key K finishes on worker A. If its owner does not need
                    // the same worker, K is dropped from workersByKey and the next K task may go
                    // to any worker. Otherwise K stays bound to A and takeNextTask skips K tasks
                    // for every other worker.
                    if (!keepsWorker && finished != null && finished.getKey() != null) {
                        pool.workersByKey.remove(finished.getKey());
                    }
                    // dispatch returns without change if w has no handler or no queued task is
                    // free for it.
                    pool.dispatch(w);
                    // Other idle workers are retried because tasks held back by a key bound to w
                    // may now be free.
                    for (Worker other : oldIdleCopy) {
                        pool.dispatch(other);
                    }
                }
                break;

            // Handles a loaded manifest. For each rendition whose groupId is in tracker.h and
            // whose variantKey is not, builds one variant URI per VariantUrls entry in tracker.d,
            // then records the pairs when tracker.b is set.
            case 2:
                androidx.media3.exoplayer.hls.o_2 tracker = Preconditions.checkNotNull(
                        ((ManifestLoader) ((ManifestCallback) this.owner).loader).source).a;
                // checkState throws IllegalStateException when tracker.k is false, before any
                // rendition is read.
                Preconditions.checkState(tracker.k);
                Manifest manifest = (Manifest) this.arg;
                for (Object renditionItem : manifest.renditions) {
                    Rendition rendition = (Rendition) renditionItem;
                    if (tracker.h.contains(rendition.groupId)) {
                        String bandwidthKey = rendition.variantKey;
                        // variantKey is added to tracker.h further down, so each key is processed
                        // at most once, even if several renditions share it.
                        if (tracker.h.contains(bandwidthKey)) {
                            continue;
                        }
                        ImmutableList.Builder<Uri> variantsBuilder = new ImmutableList.Builder<>();
                        ImmutableList.Builder<Uri> meatyUrlsBuilder = new ImmutableList.Builder<>();
                        UriOverrides family = rendition.uriOverrides;
                        for (Object baseUrlsItem : tracker.d) {
                            VariantUrls baseUrls = (VariantUrls) baseUrlsItem;
                            String groupId = rendition.groupId;
                            // Each VariantUrls entry must hold a URL for this groupId, or
                            // checkNotNull throws NullPointerException.
                            Uri baseUrl = Preconditions.checkNotNull((Uri) baseUrls.urls.get(groupId));
                            UrlType mediaType = baseUrls.type;
                            Uri variantUri;
                            // An override for this media type's key in the rendition's
                            // uriOverrides wins; otherwise the URI is built from the base URL and
                            // the overrides.
                            if (family.uris.containsKey(mediaType.key)) {
                                variantUri = Preconditions.checkNotNull((Uri) family.uris.get(mediaType.key));
                            } else {
                                variantUri = androidx.media3.exoplayer.hls.o_2.b(baseUrl, family).build();
                            }
                            if (variantUri != null) {
                                variantsBuilder.add(variantUri);
                                meatyUrlsBuilder.add(baseUrl);
                            }
                        }
                        androidx.media3.exoplayer.hls.o_2.d(rendition, tracker.e, variantsBuilder, meatyUrlsBuilder);
                        androidx.media3.exoplayer.hls.o_2.d(rendition, tracker.f, variantsBuilder, meatyUrlsBuilder);
                        androidx.media3.exoplayer.hls.o_2.d(rendition, tracker.g, variantsBuilder, meatyUrlsBuilder);
                        // The key is marked as done whether or not tracker.b is null.
                        tracker.h.add(bandwidthKey);
                        androidx.window.core.e_2 meatyLoadLog = tracker.b;
                        if (meatyLoadLog != null) {
                            ImmutableList<Uri> variants = variantsBuilder.build();
                            ImmutableList<Uri> meatyUrls = meatyUrlsBuilder.build();
                            meatyLoadLog.getClass();
                            Preconditions.checkState(variants.size() == meatyUrls.size());
                            for (int i = 0; i < variants.size(); i++) {
                                // Example: base URL B, variant V, key k. The cache found under B
                                // must exist; it gets k mapped to V, a new PendingFetch for V or k
                                // added to the existing one, and is then also stored under V, so a
                                // lookup by either B or V reaches it.
                                UrlCache cache = (UrlCache) UrlTracker.cachesOf((UrlTracker) meatyLoadLog.d).get(meatyUrls.get(i));
                                UrlCache fetchCache = Preconditions.checkNotNull(cache);
                                Uri mvLogUri = (Uri) variants.get(i);
                                fetchCache.variantUrls.urls.put(bandwidthKey, mvLogUri);
                                PendingFetch fetch = (PendingFetch) fetchCache.fetches.get(mvLogUri);
                                if (fetch == null) {
                                    fetchCache.fetches.put(mvLogUri, new PendingFetch(fetchCache.source, mvLogUri, bandwidthKey));
                                } else {
                                    fetch.keys.add(bandwidthKey);
                                }
                                UrlTracker.cachesOf((UrlTracker) meatyLoadLog.d).put(mvLogUri, fetchCache);
                            }
                        }
                    }
                }
                // Runs after every rendition has been checked, even when none matched.
                tracker.m = manifest.content;
                tracker.e(C.TIME_UNSET);
                break;

            // Schedules a DelayedTask on the main looper; on API 28 and up the handler comes from
            // Handlers.createAsync.
            case 3:
                ((ProfileInstallerInitializer) this.owner).getClass();
                Context context = (Context) this.arg;
                Looper looper = Looper.getMainLooper();
                Handler handler = Build.VERSION.SDK_INT >= 28 ?
                        Handlers.createAsync(looper) : new Handler(looper);
                // 5s plus a random part of up to 1s
                int initialDelay = 5000;
                // Math.max(1000, 1) is 1000, so nextInt gives 0 to 999 and the delay falls between
                // 5000 and 5999 ms.
                initialDelay += new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new DelayedTask(context, 0), initialDelay);
                break;

            // Passes the list to the call's result as a success.
            case 4:
                ResultCall call = (ResultCall) this.owner;
                call.result.success((ArrayList) this.arg);
                break;

            // Forwards the new size to the listener of the VideoOutput held by the holder.
            case 5:
                Holder videoOutputHolder = (Holder) this.owner;
                VideoSize videoSize = (VideoSize) this.arg;
                ((VideoOutput) videoOutputHolder.value).listener.onVideoSizeChanged(videoSize);
                break;

            case 6:
                Holder main = (Holder) this.owner;
                main.getClass();
                String str = Platform.info;
                androidx.media3.exoplayer.A_2.a(((E_2) main.value).a.G, (androidx.media3.exoplayer.b_2) this.arg);
                break;

            // Stores the size in refresher.k0 first, so the B_2 built from it carries the stored
            // value.
            case 7:
                Holder main2 = (Holder) this.owner;
                main2.getClass();
                String str2 = Platform.info;
                J_2 refresher = ((E_2) main2.value).a;
                refresher.k0 = (VideoSize) this.arg;
                B_2 update = new B_2(refresher.k0);
                refresher.m.e(25, update);
                break;

            // Produced by the Format constructor; the Format is stored in refresher2.R before the
            // analytics event is sent.
            case 8:
                Holder main3 = (Holder) this.owner;
                main3.getClass();
                String str3 = Platform.info;
                J_2 refresher2 = ((E_2) main3.value).a;
                refresher2.R = (Format) this.arg;
                AnalyticsCollector listener = refresher2.s;
                listener.send(listener.currentEventTime(), 1017, new EventCall(24));
                break;

            case 9:
                Holder main4 = (Holder) this.owner;
                DecoderCounters decoderCounters = (DecoderCounters) this.arg;
                main4.getClass();
                // An empty synchronized block acquires and releases the counters' monitor; under
                // the Java memory model, writes another thread made under that monitor become
                // visible here before the counters are passed on.
                synchronized (decoderCounters) {
                }
                Listener player = (Listener) main4.value;
                String str4 = Platform.info;
                J_2 refresher3 = ((E_2) player).a;
                AnalyticsCollector listener2 = refresher3.s;
                // The event time comes from periodQueue.readingPeriod; R and S are cleared only
                // after the event is sent.
                EventTime detachedAnalyticsEventTime = listener2.eventTimeFor(listener2.periodQueue.readingPeriod);
                listener2.send(detachedAnalyticsEventTime, 1020, new ListenerEvent(detachedAnalyticsEventTime, decoderCounters, 18));
                refresher3.R = null;
                refresher3.S = null;
                break;

            // internal.I is reduced by info.a, and the rest runs only when it reaches exactly 0.
            // Example: I = 2 and two updates with a = 1 each give 1, then 0, so only the second
            // update is applied.
            case 10:
                J_2 internal = (J_2) this.owner;
                P_2 info = (P_2) this.arg;
                int oldPendingPrepareCount = internal.I;
                int deltaPendingPrepareCount = info.a;
                internal.I = oldPendingPrepareCount - deltaPendingPrepareCount;
                if (info.c) {
                    internal.J = info.d;
                    internal.K = true;
                }
                if (internal.I == 0) {
                    Timeline newTimeline = ((androidx.media3.exoplayer.o0_2) info.e).a;
                    // A change from a non-empty timeline to an empty one resets n0 to -1 and o0 to
                    // 0.
                    if (!internal.m0.a.isEmpty() && newTimeline.isEmpty()) {
                        internal.n0 = -1;
                        internal.o0 = 0L;
                    }
                    if (!newTimeline.isEmpty()) {
                        List<Timeline> timelines = Arrays.asList(((PlaylistTimeline) newTimeline).h);
                        // The playlist timeline must have one child per entry in internal.p, or
                        // checkState throws; each entry's c gets the child at the same index.
                        Preconditions.checkState(timelines.size() == internal.p.size());
                        for (int i = 0; i < timelines.size(); i++) {
                            ((G_2) internal.p.get(i)).c = (Timeline) timelines.get(i);
                        }
                    }
                    long discontinuityPositionMs = C.TIME_UNSET;
                    int windowIndexFromPeriodIndex = -1;
                    boolean seekPositionAdjusted = false;
                    // seekPositionAdjusted becomes true only when K is set, the two timelines are
                    // not both empty, and the period or the position differs. Example: same
                    // period, new position 3000 against old 1000 gives true.
                    if (internal.K) {
                        boolean bothTimelinesEmpty = ((androidx.media3.exoplayer.o0_2) info.e).a.isEmpty() && internal.m0.a.isEmpty();
                        boolean samePeriod = ((androidx.media3.exoplayer.o0_2) info.e).b.c(internal.m0.b);
                        boolean samePosition = ((androidx.media3.exoplayer.o0_2) info.e).d == internal.m0.s;
                        if (bothTimelinesEmpty || (samePeriod && samePosition)) {
                            seekPositionAdjusted = false;
                        } else {
                            seekPositionAdjusted = true;
                        }
                        if (seekPositionAdjusted) {
                            windowIndexFromPeriodIndex = internal.m();
                            // With a non-empty timeline and b.d() false, the position is
                            // recomputed through E; otherwise the raw position d is used.
                            if (!newTimeline.isEmpty() && !((androidx.media3.exoplayer.o0_2) info.e).b.d()) {
                                discontinuityPositionMs = internal.E(newTimeline,
                                        ((androidx.media3.exoplayer.o0_2) info.e).b,
                                        ((androidx.media3.exoplayer.o0_2) info.e).d);
                            } else {
                                discontinuityPositionMs = ((androidx.media3.exoplayer.o0_2) info.e).d;
                            }
                        }
                    }
                    // K is cleared before T runs, so the next completed batch starts without a
                    // pending seek flag.
                    internal.K = false;
                    internal.T((androidx.media3.exoplayer.o0_2) info.e, 1, seekPositionAdjusted, internal.J,
                            discontinuityPositionMs, windowIndexFromPeriodIndex);
                }
                break;

            case 11:
                PlayerMessage message = (PlayerMessage) this.arg;
                ExoPlayerImplInternal playerInternal = (ExoPlayerImplInternal) this.owner;
                try {
                    playerInternal.getClass();
                    // The empty block makes writes made under the message's monitor visible before
                    // the message is delivered.
                    synchronized (message) {
                    }
                    try {
                        // The finally block calls a(true) whether or not delivery throws; an
                        // ExoPlaybackException is logged and rethrown unchecked.
                        message.a.g(message.c, message.d);
                    } finally {
                        message.a(true);
                    }
                } catch (ExoPlaybackException e) {
                    Log2.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
                break;

            // Removes the string from tracker2.i, but recomputes only once tracker2.m is set,
            // which kind 2 does when a manifest arrives.
            case 12:
                androidx.media3.exoplayer.hls.o_2 tracker2 = (androidx.media3.exoplayer.hls.o_2) this.owner;
                Preconditions.checkState(tracker2.k);
                tracker2.i.remove((String) this.arg);
                if (tracker2.m != null) {
                    tracker2.e(C.TIME_UNSET);
                }
                break;

            // Refreshes the cache for the snapshot's URI; when no cache is stored under that URI
            // nothing happens.
            case 13:
                Wrapper parent = ((w_2) this.owner).f;
                androidx.media3.exoplayer.hls.p_2 playlistSnapshot = (androidx.media3.exoplayer.hls.p_2) this.arg;
                HashMap<Uri, UrlCache> caches = ((androidx.media3.exoplayer.hls.q) parent.value).d.g;
                Uri uri = playlistSnapshot.t;
                UrlCache cache2 = (UrlCache) caches.get(uri);
                if (cache2 != null) {
                    UrlCache.refresh(cache2, uri, true);
                }
                break;

            // The static field is set before the condition opens, so threads waiting on it see the
            // AudioManager once they proceed.
            case 14:
                Context context2 = (Context) this.owner;
                Condition audioManagerReady = (Condition) this.arg;
                AudioManagers.audioManager = (AudioManager) context2.getSystemService("audio");
                audioManagerReady.open();
                break;

            // Delivers the removal notification on this task's thread.
            case 15:
                ((RemovalListener) this.owner).onRemoval((RemovalNotification) this.arg);
                break;

            // Passes arg to the result's success callback.
            case 16:
                com.mr.flutter.plugin.filepicker.j filepickerResult = (com.mr.flutter.plugin.filepicker.j) this.owner;
                Object filepickerResultData = this.arg;
                filepickerResult.a.success(filepickerResultData);
                break;

            // Replaces the state with apply's result and posts a ListenerCall with it. If the
            // handler's looper thread has died, the state still changes but no listener call is
            // posted.
            case 17:
                StateHolder applyFuture = (StateHolder) this.owner;
                C_2 apply = (C_2) this.arg;
                Object previousState = applyFuture.state;
                applyFuture.state = apply.apply(previousState);
                Object newState = applyFuture.state;
                ListenerCall applyListener = new ListenerCall(applyFuture, newState, 1);
                LoopHandler executor = (LoopHandler) applyFuture.handler;
                if (executor.handler.getLooper().getThread().isAlive()) {
                    executor.post(applyListener);
                }
                break;

            // Registers a receiver for connectivity changes on the given context.
            case 18:
                NetworkTypeObserver network = (NetworkTypeObserver) this.owner;
                network.getClass();
                IntentFilter connectionIntentFilter = new IntentFilter();
                connectionIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                ConnectivityReceiver connectionReceiver = new ConnectivityReceiver(network, 0);
                ((Context) this.arg).registerReceiver(connectionReceiver, connectionIntentFilter);
                break;

            // Maps the active network to a code. No ConnectivityManager or a SecurityException
            // leaves 0, and no connected network gives 1.
            case 19:
                NetworkTypeObserver network2 = (NetworkTypeObserver) ((ConnectivityReceiver) this.owner).target;
                network2.getClass();
                Context context3 = (Context) this.arg;
                ConnectivityManager connectivityManager = (ConnectivityManager) context3
                        .getSystemService("connectivity");
                int networkType = 0;
                if (connectivityManager != null) {
                    try {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            int connectivityType = networkInfo.getType();
                            // Types 0, 4 and 5 are the mobile types of ConnectivityManager, so the
                            // subtype decides. For example, LTE, subtype 13, gives 5, and IWLAN,
                            // subtype 18, gives 2.
                            if (connectivityType == 0 || connectivityType == 4 || connectivityType == 5) {
                                switch (networkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break;
                                    case 13:
                                        networkType = 5;
                                        break;
                                    case 18:
                                        networkType = 2;
                                        break;
                                    // On API below 29, subtype 20 leaves networkType at 0.
                                    case 20:
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            networkType = 9;
                                        }
                                        break;
                                    default:
                                        networkType = 6;
                                        break;
                                }
                            } else if (connectivityType == 1) {
                                networkType = 2;
                            } else if (connectivityType == 6) {
                                networkType = 5;
                            } else if (connectivityType == 9) {
                                networkType = 7;
                            } else {
                                networkType = 8;
                            }
                        } else {
                            networkType = 1;
                        }
                    } catch (SecurityException e2) {
                        networkType = 0;
                    }
                }
                // On API 31 and up, code 5 registers a TelephonyCallback on network2.executor and
                // at once unregisters it. A RuntimeException falls back to reporting 5; if
                // registration succeeds, no update is made in this branch.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = Preconditions
                                .checkNotNull((TelephonyManager) context3.getSystemService("phone"));
                        TelephonyListener telephonyCallback = new TelephonyListener(network2);
                        telephonyManager.registerTelephonyCallback(network2.executor, telephonyCallback);
                        telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                    } catch (RuntimeException e3) {
                        network2.updateNetworkType(5);
                    }
                } else {
                    network2.updateNetworkType(networkType);
                }
                break;

            // The flag is read here without the holder's lock and again under it in kind 21, so if
            // it turns false in between, nothing is released. The release runs on a new thread,
            // not on this one.
            case 20:
                ManagerRef wakeLockManager = (ManagerRef) this.owner;
                Holder wakeLockManager2 = (Holder) wakeLockManager.manager;
                wakeLockManager2.getClass();
                AtomicBoolean wakeLockManager3 = (AtomicBoolean) this.arg;
                boolean isLocked2 = wakeLockManager3.get();
                if (isLocked2) {
                    new Thread(new WorkerTask(wakeLockManager2, 21, wakeLockManager3), "ExoPlayer:WakeLockManager").start();
                }
                break;

            case 21:
                Holder wakeLockManager4 = (Holder) this.owner;
                AtomicBoolean wakeLockManager5 = (AtomicBoolean) this.arg;
                synchronized (wakeLockManager4) {
                    boolean isHeld = wakeLockManager5.get();
                    if (isHeld) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLockManager4.value;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                break;

            // Same pattern as kind 20, for the Wi-Fi lock, with kind 23 on a new thread.
            case 22:
                ManagerRef wifiLockManager = (ManagerRef) this.owner;
                Holder wifiLockManager2 = (Holder) wifiLockManager.manager;
                wifiLockManager2.getClass();
                AtomicBoolean wifiLockManager3 = (AtomicBoolean) this.arg;
                boolean isLocked4 = wifiLockManager3.get();
                if (isLocked4) {
                    new Thread(new WorkerTask(wifiLockManager2, 23, wifiLockManager3), "ExoPlayer:WifiLockManager").start();
                }
                break;

            case 23:
                this.releaseWifiLock();
                break;

            // scheduleNext sits in finally, so the serial executor moves on to its next task even
            // when the runnable throws.
            case 24:
                Runnable runnable = (Runnable) this.arg;
                SerialExecutor serialExecutor = (SerialExecutor) this.owner;
                serialExecutor.getClass();
                try {
                    runnable.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                break;

            // Kinds 25 to 28 and the default each forward arg to the matching report method of the
            // listener's metrics session.
            case 25:
                MetricsListener readahead = (MetricsListener) this.owner;
                readahead.session.reportTrackChangeEvent((TrackChangeEvent) this.arg);
                break;

            case 26:
                MetricsListener readahead2 = (MetricsListener) this.owner;
                readahead2.session.reportNetworkEvent((NetworkEvent) this.arg);
                break;

            case 27:
                MetricsListener readahead3 = (MetricsListener) this.owner;
                readahead3.session.reportPlaybackErrorEvent((PlaybackErrorEvent) this.arg);
                break;

            case 28:
                MetricsListener readahead4 = (MetricsListener) this.owner;
                readahead4.session.reportPlaybackMetrics((PlaybackMetrics) this.arg);
                break;

            // Reached by any kind not matched above.
            default:
                MetricsListener readahead5 = (MetricsListener) this.owner;
                readahead5.session.reportPlaybackStateEvent((PlaybackStateEvent) this.arg);
                break;
        }
    }
}
