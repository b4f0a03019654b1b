/*
 * Uses one self-reposting Runnable on a main-looper Handler: each tick posts the next one, and
 * stop both clears the flag and removes any pending post. running is a plain field, so call start
 * and stop from the main thread.
 */
package com.valterio.laguhits2019.offline;

import android.os.Handler;
import android.os.Looper;

// Runs tick every 500 ms on the main thread from start() until stop().
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after one interval, not at once, and repeated start calls never
            // post twice.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
