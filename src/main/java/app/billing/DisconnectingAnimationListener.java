package app.billing;

import android.animation.Animator;
import android.view.View;

/**
 * When the backward play ends, the button is back at its idle frame: forward speed is restored
 * and the connecting headline shown while disconnecting is hidden.
 */
public class DisconnectingAnimationListener implements Animator.AnimatorListener {
    public final DisconnectingUiUpdater owner;

    public DisconnectingAnimationListener(DisconnectingUiUpdater updater) {
        owner = updater;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.activity.connectButton.setSpeed(1.0f);
        owner.activity.connectingText.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
