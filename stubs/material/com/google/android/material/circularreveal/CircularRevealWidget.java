// Stand-in for the material library's CircularRevealWidget: only the members that app.ui.transition
// uses.
package com.google.android.material.circularreveal;

public interface CircularRevealWidget {
    RevealInfo getRevealInfo();

    void setRevealInfo(RevealInfo revealInfo);

    class RevealInfo {
        public float radius;
    }
}
