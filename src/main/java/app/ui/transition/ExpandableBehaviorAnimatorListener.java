/*
 * Animator listener that sets the behavior's currentAnimation field to null when an animation
 * ends, so the field stops pointing at an animator that has finished.
 */
package app.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.ExpandableTransformationBehavior;

public class ExpandableBehaviorAnimatorListener extends AnimatorListenerAdapter {
    public final ExpandableTransformationBehavior behavior;

    public ExpandableBehaviorAnimatorListener(ExpandableTransformationBehavior expandableBehavior) {
        this.behavior = expandableBehavior;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.behavior.currentAnimation = null;
    }
}
