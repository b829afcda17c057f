package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle task every {@link #delayMs} milliseconds while {@link #running} is set. The owner
 * starts it by posting {@link #toggleTask} and setting the flag, and stops it by removing the task.
 */
final class BlinkController {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMs = 500;
    boolean running;
    final Runnable toggleTask;

    BlinkController(final Runnable toggle) {
        toggleTask = new Runnable() {
            @Override
            public void run() {
                // The toggle runs before the flag check, so the run that finds the flag cleared
                // still toggles once, then posts nothing more.
                toggle.run();
                // The task re-posts itself only while the flag is set; clearing the flag ends the
                // cycle after that one last toggle.
                if (running) {
                    handler.postDelayed(this, delayMs);
                }
            }
        };
    }
}
