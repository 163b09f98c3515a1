// Stand-in for the material library's FabTransformationBehavior: app.ui.transition names only the type.
package com.google.android.material.transformation;

public abstract class FabTransformationBehavior extends ExpandableTransformationBehavior {
}
