package com.mivorio.dev483435.app943993;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the time while paused.
 */
final class Blinker
{
    private static final long INTERVAL_MS = 500L;

    /**
     * This handler is bound to the main looper, so ticks run on the main thread whichever thread
     * calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starting a running blinker changes nothing. */
    void start()
    {
        // Without this guard a second start would post the loop twice and double the blink rate.
        if (!running)
        {
            running = true;
            // The first tick comes after half a second, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop()
    {
        running = false;
        // This also drops a tick that is already waiting.
        handler.removeCallbacks(loop);
    }
}
