/*
 * One-shot pre-draw hook that unregisters itself on the first frame it sees. If the behavior's
 * currentState still equals the state captured at construction, it passes the widget's current
 * isExpanded value to onExpandedStateChange with the final flag false. The widget is cast to View
 * for that call.
 */
package app.ui.transition;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.expandable.ExpandableWidget;
import com.google.android.material.transformation.ExpandableBehavior;

public class ExpandableBehaviorPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final ExpandableWidget expandableView;
    public final int expandedState;
    public final View view;

    public ExpandableBehaviorPreDrawListener(ExpandableBehavior expandableBehavior, View view, int expandedState, ExpandableWidget expandableWidget) {
        this.behavior = expandableBehavior;
        this.view = view;
        this.expandedState = expandedState;
        this.expandableView = expandableWidget;
    }

    @Override
    public boolean onPreDraw() {
        // Removing the listener first makes it fire once, even when the state check below fails.
        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        if (this.behavior.currentState == this.expandedState) {
            ExpandableWidget expandableWidget = this.expandableView;
            this.behavior.onExpandedStateChange((View) expandableWidget, this.view, expandableWidget.isExpanded(), false);
        }
        // Returning false cancels this draw pass, so the next pass draws after any change the
        // state call made.
        return false;
    }
}
