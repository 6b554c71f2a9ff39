/*
 * Repeats a caller-supplied Runnable on the main looper every 500 ms until stop() is called.
 * start() posts the self-rescheduling loop once, and stop() removes whatever loop post is pending.
 * The running flag is shared between them and keeps repeated start() calls from stacking a second
 * chain.
 */
package com.mivorio.dev245803.app307264;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread, the first one interval after start(). Only one
 * chain of ticks ever runs.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Set by start() and cleared by stop(). It is the only guard against posting a second loop.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // posted before the tick, so a stop() inside the tick removes it
            handler.postDelayed(this, INTERVAL_MS);
            tick.run();
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Clears pending ticks; safe when idle. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
