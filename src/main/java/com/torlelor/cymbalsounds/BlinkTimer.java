/*
 * Each tick checks running first, then runs the task and posts itself again 500 ms later, so one
 * post of runnable repeats until restart or running is cleared.
 */
package com.torlelor.cymbalsounds;

import android.os.Handler;

/**
 * Runs a task every interval while running. The caller starts it by posting {@link #runnable}
 * and setting {@link #running}; {@link #restart()} stops it.
 */
public class BlinkTimer {
    /**
     * Bound to the looper of the thread that builds the timer, so the task runs on that thread.
     */
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!running)
                    return;
                task.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    /** Stops a running blink, so that the next start begins a fresh cycle. */
    public void restart() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
