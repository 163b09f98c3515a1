/*
 * Calls invalidate on the given view for every animator frame so it redraws with whatever the
 * animator changed; it reads nothing from the animator itself.
 */
package app.ui.transition;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

public class FabTransformationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public FabTransformationUpdateListener(FabTransformationBehavior fabTransformationBehavior, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.view.invalidate();
    }
}
