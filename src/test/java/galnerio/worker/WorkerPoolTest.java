/*
 * Checks that WorkerPool runs posted tasks on a fixed number of named worker threads. Tasks of one
 * owner run in order on one worker while other owners' tasks use the other workers. An owner
 * created with true keeps its worker in workersByKey after it goes idle. The tests read the pool's
 * idleWorkers, busyWorkers, workersByKey and queue directly, holding the pool's lock where workers
 * may be changing them. With no workers, or after shutdown, posted tasks stay in the queue.
 */
package galnerio.worker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerPoolTest {
    private WorkerPool pool;
    /**
     * Synchronized because worker threads append to it at the same time.
     */
    private final List<String> runs = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        pool.shutdown();
    }

    private void start(int workers) {
        pool = new WorkerPool(workers, Process.THREAD_PRIORITY_BACKGROUND);
        pool.start();
    }

    /**
     * Waits at most five seconds, so a stuck pool fails the test instead of hanging it.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a task that logs "name thread" once its gate opens, then counts down done. */
    private void post(TaskOwner owner, String name, CountDownLatch gate, CountDownLatch done) {
        pool.post(owner, () -> {
            if (gate != null) {
                await(gate);
            }
            runs.add(name + " " + Thread.currentThread().getName());
            done.countDown();
        });
    }

    /**
     * Returns the thread name logged by the first run of the task, or null if it never ran.
     */
    private String threadOf(String name) {
        for (String run : runs) {
            if (run.startsWith(name + " ")) {
                return run.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Test
    public void runsPostedTasksOnNamedWorkers() {
        start(2);
        Set<String> names = new HashSet<>();
        // Right after start every worker is idle, so this set holds each worker's thread.
        for (Object worker : pool.idleWorkers) {
            names.add(((Worker) worker).handlerThread.getName());
        }
        assertEquals(Set.of("Galnerio0", "Galnerio1"), names);
        CountDownLatch done = new CountDownLatch(3);
        post(new TaskOwner(false), "a", null, done);
        post(new TaskOwner(false), "b", null, done);
        // A null owner is also accepted and runs on one of the workers.
        post(null, "c", null, done);
        await(done);
        for (String task : new String[] {"a", "b", "c"}) {
            assertTrue(names.contains(threadOf(task)));
        }
    }

    @Test
    public void ownerTasksRunOnOneWorkerInOrderWhileOthersRunBeside() {
        start(2);
        TaskOwner a = new TaskOwner(false);
        CountDownLatch bRan = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        // a1 waits for b, so b must run on the other worker while a2 waits behind a1.
        post(a, "a1", bRan, done);
        post(a, "a2", null, done);
        post(new TaskOwner(false), "b", null, bRan);
        await(bRan);
        await(done);
        // b finishes before a1 because a1 is blocked waiting for b.
        assertTrue(runs.get(0).startsWith("b "));
        assertTrue(runs.get(1).startsWith("a1 "));
        assertEquals(threadOf("a1"), threadOf("a2"));
        assertNotEquals(threadOf("a1"), threadOf("b"));
    }

    @Test
    public void ownerThatNeedsTheSameWorkerKeepsIt() throws InterruptedException {
        start(2);
        TaskOwner sticky = new TaskOwner(true);
        TaskOwner plain = new TaskOwner(false);
        CountDownLatch done = new CountDownLatch(2);
        post(sticky, "s1", null, done);
        post(plain, "p", null, done);
        await(done);
        // Polls every 10 ms, five seconds at most, until both workers have gone idle, so the
        // mapping is read only after each owner's work has ended.
        for (int i = 0; i < 500; i++) {
            synchronized (pool) {
                if (pool.busyWorkers.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        synchronized (pool) {
            assertTrue(pool.workersByKey.containsKey(sticky));
            assertFalse(pool.workersByKey.containsKey(plain));
        }
        // Each later task of the sticky owner must run on the same thread as s1.
        for (int i = 2; i <= 4; i++) {
            CountDownLatch next = new CountDownLatch(1);
            post(sticky, "s" + i, null, next);
            await(next);
            assertEquals(threadOf("s1"), threadOf("s" + i));
        }
    }

    @Test
    public void withNoWorkersTasksStayQueued() {
        start(0);
        pool.post(new TaskOwner(false), () -> runs.add("ran"));
        // The task waits in the queue and is never run.
        assertEquals(1, pool.queue.size());
        assertTrue(runs.isEmpty());
    }

    @Test
    public void shutdownQuitsThreadsAndLeavesQueuedTasksUnrun() throws InterruptedException {
        start(1);
        HandlerThread thread = ((Worker) pool.idleWorkers.iterator().next()).handlerThread;
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.post(null, () -> {
            started.countDown();
            await(release);
            runs.add("first");
        });
        // With one worker busy, this task stays queued behind the first.
        post(null, "queued", null, new CountDownLatch(1));
        await(started);
        // Shutdown comes while the first task is still running; that task finishes and the thread
        // then ends within the join timeout.
        pool.shutdown();
        release.countDown();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(List.of("first"), runs);
        assertEquals(1, pool.queue.size());
        // Posts after shutdown are still queued, raising the size from 1 to 2.
        pool.post(null, () -> runs.add("late"));
        assertEquals(2, pool.queue.size());
    }
}
