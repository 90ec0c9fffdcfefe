/*
 * Repeats a caller's Runnable every 500 ms on the main thread until stop() is called. The loop
 * Runnable runs the tick and then reposts itself, and start() and stop() post and remove that same
 * instance.
 */
package com.mivorio.dev28487.app267985;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, e.g. to blink the time label while paused. */
public class Blinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    // Both calls may be repeated; a running blinker is not started twice.
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
