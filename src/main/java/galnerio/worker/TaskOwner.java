package galnerio.worker;

/**
 * The owner of posted tasks: its tasks run on one worker in order, and an owner that needs the same
 * worker keeps that worker after its task ends.
 */
public class TaskOwner {
    private final boolean sameWorker;

    public TaskOwner(boolean sameWorker) {
        this.sameWorker = sameWorker;
    }

    public boolean needsSameWorker() {
        return sameWorker;
    }
}
