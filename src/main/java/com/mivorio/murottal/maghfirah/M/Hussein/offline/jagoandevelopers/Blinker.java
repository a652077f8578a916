/*
 * Runs a Runnable every half second on the main thread between start() and stop(); the screens
 * use it to make the current time label blink while playback is paused.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.os.Handler;
import android.os.Looper;

public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starts blinking; a second start while blinking keeps one beat.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
