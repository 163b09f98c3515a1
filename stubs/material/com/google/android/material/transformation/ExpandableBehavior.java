// Stand-in for the material library's ExpandableBehavior (the library is not used here): only the
// members that app.ui.transition uses.
package com.google.android.material.transformation;

import android.view.View;

public abstract class ExpandableBehavior {
    public int currentState;

    public abstract boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean animated);
}
