/*
 * Counts down the free time, writing the remainder to timeLeftText on each tick. When time runs
 * out it clears countdownRunning before calling callHandleOverlimit.
 */
package com.app.main;

import android.os.CountDownTimer;

import com.zentevik.edgewise.MainActivity;

import java.util.Locale;

/**
 * Shows the free time left as HH:MM:SS; when it runs out the overlimit handling starts.
 */
public class LimitCountdownTimer extends CountDownTimer {
    public final MainActivity activity;

    public LimitCountdownTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds, truncated: 3725400 ms gives 3725 s, shown as 01:02:05. Hours are not
        // capped at 24.
        long seconds = millisUntilFinished / 1000;
        activity.timeLeftText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }

    @Override
    public void onFinish() {
        activity.countdownRunning = false;
        MainActivity.callHandleOverlimit(activity);
    }
}
