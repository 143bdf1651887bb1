package galnerio.worker;

import base.Wrapper;

/**
 * A task waiting in the pool's queue: its owner, wrapped, and the runnable to run.
 */
public final class PendingTask {
    public final Wrapper owner;
    public final Runnable runnable;

    public PendingTask(Wrapper owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    /**
     * The key that binds tasks to a worker: the owner itself, or null for a task with no owner.
     */
    public Object getKey() {
        return owner == null ? null : owner.value;
    }
}
