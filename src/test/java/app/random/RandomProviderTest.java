/*
 * Checks that a RandomSource hands out one Random per thread: the test thread gets the same
 * instance before and after another thread runs, that thread gets one stable instance of its own,
 * and the two differ.
 */
package app.random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Random;

import org.junit.Test;

public class RandomProviderTest {
    @Test
    public void eachThreadKeepsItsOwnRandom() throws InterruptedException {
        RandomSource provider = new RandomProvider();
        Random mine = provider.getRandom();
        Random[] other = new Random[2];
        Thread thread = new Thread(() -> {
            other[0] = provider.getRandom();
            other[1] = provider.getRandom();
        });
        thread.start();
        thread.join();
        assertSame(mine, provider.getRandom());
        assertSame(other[0], other[1]);
        assertNotSame(mine, other[0]);
    }
}
