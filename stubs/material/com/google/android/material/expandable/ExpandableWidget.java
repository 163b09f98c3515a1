// Stand-in for the material library's ExpandableWidget: only the member that app.ui.transition uses.
package com.google.android.material.expandable;

public interface ExpandableWidget {
    boolean isExpanded();
}
