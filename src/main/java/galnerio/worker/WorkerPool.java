package galnerio.worker;

import android.os.HandlerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A pool that is handling multiple worker.
 */
public final class WorkerPool implements TaskQueue {
    /**
     * With 0 workers nothing is started and enqueued tasks stay in the queue.
     */
    public final int workerCount;
    public final int priority;
    public final String threadNamePrefix = "Galnerio";
    public final LinkedList queue = new LinkedList();
    public final HashSet idleWorkers = new HashSet();
    public final HashSet busyWorkers = new HashSet();
    public final HashMap workersByKey = new HashMap();

    public WorkerPool(int workerCount, int priority) {
        this.workerCount = workerCount;
        this.priority = priority;
    }

    @Override
    public synchronized void start() {
        // Start all worker
        for (int i = 0; i < workerCount; i++) {
            // Threads are named Galnerio0, Galnerio1 and so on, up to workerCount - 1.
            String name = threadNamePrefix + i;
            Worker worker = new Worker(name, priority);
            // The WorkerTask given to start is the kind 1 task that hands the worker back to the
            // pool after each task.
            worker.start(new WorkerTask(this, worker));
            idleWorkers.add(worker);
        }
    }

    @Override
    public synchronized void shutdown() {
        // Locks the pool and then each worker, in that order; queued tasks are left in the queue
        // and not run.
        Iterator it = idleWorkers.iterator();
        while (it.hasNext()) {
            Worker next = (Worker) it.next();
            synchronized (next) {
                HandlerThread thread = next.handlerThread;
                if (thread != null) {
                    thread.quit();
                    next.handlerThread = null;
                    next.handler = null;
                }
            }
        }

        it = busyWorkers.iterator();
        while (it.hasNext()) {
            Worker next = (Worker) it.next();
            synchronized (next) {
                HandlerThread thread = next.handlerThread;
                if (thread != null) {
                    thread.quit();
                    next.handlerThread = null;
                    next.handler = null;
                }
            }
        }
    }

    /**
     * Post a task
     */
    @Override
    public synchronized void enqueue(PendingTask task) {
        queue.add(task);
        // Copied because dispatch removes workers from idleWorkers while this loop runs; each idle
        // worker takes at most one task.
        HashSet idleWorkersCopy = new HashSet(idleWorkers);
        for (Iterator it = idleWorkersCopy.iterator(); it.hasNext(); ) {
            Worker worker = (Worker) it.next();
            this.dispatch(worker);
        }
    }

    /**
     * Returns the first queued task whose key is not bound to a different worker,
     * or null if there is none.
     */
    public synchronized PendingTask takeNextTask(Worker worker) {
        // First item not associated with a worker
        // or associated with this worker
        for (ListIterator it = queue.listIterator(); it.hasNext(); ) {
            PendingTask task = (PendingTask) it.next();
            // The queue is FIFO, except that a task whose key is bound to another worker is
            // skipped, so a later task may start first while tasks with the same key stay on one
            // worker in order.
            Worker taskWorker = task.getKey() == null ? null : (Worker) workersByKey.get(task.getKey());
            if (taskWorker == null || taskWorker == worker) {
                it.remove();
                return task;
            }
        }
        return null;
    }

    /**
     * Hands the next available task to the given worker.
     */
    public synchronized void dispatch(Worker worker) {
        // A worker that was shut down takes no task, so the queue keeps it.
        if (worker.handler == null) {
            return;
        }
        PendingTask task = takeNextTask(worker);
        if (task == null) {
            return;
        }

        busyWorkers.add(worker);
        idleWorkers.remove(worker);
        // The key is bound before the task is posted, so takeNextTask keeps other tasks with this
        // key off other workers while this one runs.
        if (task.getKey() != null) {
            workersByKey.put(task.getKey(), worker);
        }
        // The task runs on the worker's own thread as kind 0, which runs it and then signals
        // completion.
        worker.handler.post(new WorkerTask(worker, 0, task));
    }
}
