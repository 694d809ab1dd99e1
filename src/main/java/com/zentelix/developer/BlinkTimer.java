package com.zentelix.developer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis on the main thread while running is set. The owner starts it
 * by posting task and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {
    boolean running = false;
    final long delayMillis = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick, so clearing running ends the chain even when a tick is
                // already posted.
                if (running) {
                    runnable.run();
                    // Rescheduled only after the runnable returns, so ticks are at least
                    // delayMillis apart.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
