/*
 * When the animation ends, this reads the widget's RevealInfo, sets its radius to Float.MAX_VALUE,
 * and writes it back through setRevealInfo. The circular clip then exceeds any view size, so the
 * whole view shows.
 */
package app.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class FabTransformationEndListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget revealView;

    public FabTransformationEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget circularRevealWidget) {
        this.revealView = circularRevealWidget;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CircularRevealWidget.RevealInfo revealInfo = this.revealView.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        this.revealView.setRevealInfo(revealInfo);
    }
}
