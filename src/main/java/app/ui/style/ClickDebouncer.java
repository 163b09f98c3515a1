/*
 * Reports a click as rapid if it comes less than 500 ms after the last accepted click; rejected
 * clicks don't move that time.
 */
package app.ui.style;

import android.os.SystemClock;

public class ClickDebouncer {
    public long lastCallTime = 0;

    public boolean isRapidClick() {
        if (SystemClock.elapsedRealtime() - lastCallTime < 500) {
            return true;
        }
        lastCallTime = SystemClock.elapsedRealtime();
        return false;
    }
}
