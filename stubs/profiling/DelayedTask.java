/*
 * Stand-in for AndroidX profile installer's delayed profile write, which no registry here serves:
 * plain, it writes nothing.
 */
package profiling;

import android.content.Context;

public class DelayedTask implements Runnable {
    public DelayedTask(Context context, int kind) {
    }

    @Override
    public void run() {
    }
}
