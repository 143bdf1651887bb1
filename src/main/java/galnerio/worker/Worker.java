package galnerio.worker;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One thread of the pool: a HandlerThread with the name and priority given, and the handler that
 * posts tasks to it.
 */
public final class Worker {
    public final String name;
    public final int priority;
    public HandlerThread handlerThread;
    public Handler handler;
    /** The task that ran last, read by the completion task. */
    public PendingTask lastTask;
    /** Runs on this worker's thread after each task. */
    public Runnable onTaskDone;

    public Worker(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public synchronized void start(Runnable onTaskDone) {
        this.onTaskDone = onTaskDone;
        handlerThread = new HandlerThread(name, priority);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
}
