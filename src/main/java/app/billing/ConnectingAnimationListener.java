/*
 * Keeps the connect button's looping animation inside a middle segment, after
 * ConnectingStateUpdater starts it on the intro segment with infinite repeats.
 */
package app.billing;

import android.animation.Animator;

public class ConnectingAnimationListener implements Animator.AnimatorListener {
    public final ConnectingStateUpdater owner;

    public ConnectingAnimationListener(ConnectingStateUpdater stateUpdater) {
        owner = stateUpdater;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // From the first repeat on, only progress 0.4 to 0.65 loops, so the 0 to 0.4 intro plays
        // once.
        owner.mainActivity.connectButton.setMinAndMaxProgress(0.4f, 0.65f);
    }
}
