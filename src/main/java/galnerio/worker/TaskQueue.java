package galnerio.worker;

import base.Wrapper;

/**
 * Queue of tasks that are run by workers.
 */
public interface TaskQueue {
    void start();

    void shutdown();

    void enqueue(PendingTask task);

    default void post(TaskOwner purpose, Runnable runnable) {
        // A null purpose gives a task with no owner, whose key binding is always dropped when the
        // task finishes.
        enqueue(new PendingTask(purpose == null ? null : new Wrapper(purpose, 2), runnable));
    }
}
