package net.dorredex.lib;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures a task: mark(label) logs the milliseconds since creation, when enabled.
 */
public class TimingLog {

    private final boolean enabled;
    private final long start = SystemClock.elapsedRealtime();

    public TimingLog(boolean enabled) {
        this.enabled = enabled;
    }

    public void mark(String label) {
        if (enabled) {
            Log.d("MobDebug", label + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
