// Stand-in for the material library's ExpandableTransformationBehavior: only the members that
// app.ui.transition uses.
package com.google.android.material.transformation;

import android.animation.AnimatorSet;

public abstract class ExpandableTransformationBehavior extends ExpandableBehavior {
    public AnimatorSet currentAnimation;
}
