/*
 * Posts three tasks for each of two owners to a two-worker pool and prints the thread and the
 * Random instance each task saw. The test asserts nothing and only waits for the tasks before it
 * shuts the pool down.
 */
import android.os.Process;

import app.random.RandomProvider;

import galnerio.worker.TaskOwner;
import galnerio.worker.WorkerPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: two owners' tasks on a pool of two workers, each task with its thread's Random. */
@RunWith(RobolectricTestRunner.class)
public class WorkerStart {
    @Test
    public void start() throws InterruptedException {
        WorkerPool pool = new WorkerPool(2, Process.THREAD_PRIORITY_BACKGROUND);
        pool.start();
        RandomProvider randoms = new RandomProvider();
        TaskOwner player = new TaskOwner(true);
        TaskOwner loader = new TaskOwner(false);
        // Six counts, one per posted task: three rounds of two owners.
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 1; i <= 3; i++) {
            for (TaskOwner owner : new TaskOwner[] {player, loader}) {
                String task = (owner == player ? "player" : "loader") + " task " + i;
                pool.post(owner, () -> {
                    System.out.println(task + " ran on " + Thread.currentThread().getName()
                            + " with Random@" + Integer.toHexString(System.identityHashCode(randoms.getRandom())));
                    done.countDown();
                });
            }
        }
        // The boolean from await is ignored, so a task that never runs makes the test end after
        // five seconds instead of failing.
        done.await(5, TimeUnit.SECONDS);
        pool.shutdown();
    }
}
