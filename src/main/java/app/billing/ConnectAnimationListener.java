/*
 * Reacts to the end of the background fade-in started by ConnectedStateUpdater by recording that
 * the fade is done, then shows the fragment unless onboarding is showing.
 */
package app.billing;

import android.view.animation.Animation;

import com.zentevik.edgewise.MainActivity;

public class ConnectAnimationListener implements Animation.AnimationListener {
    public final ConnectedStateUpdater updater;

    public ConnectAnimationListener(ConnectedStateUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Set first so that a later ConnectedStateUpdater run returns before starting another
        // fade.
        MainActivity.backgroundFadedIn = true;
        if (!MainActivity.callIsOnboardingShown(updater.activity)) {
            updater.activity.showFragment();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
