/*
 * After each run the task posts itself again only while running is true. Clearing running
 * therefore ends the chain once the current run finishes.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. Posting task once starts the repeats;
 * removing it from the handler and clearing running stops them.
 */
public class RepeatingTimer {
    public boolean running;
    /**
     * Made without a looper, so it posts to the thread that constructs the timer.
     */
    public final Handler handler = new Handler();
    public int interval = 500;
    public final Runnable task;

    public RepeatingTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
