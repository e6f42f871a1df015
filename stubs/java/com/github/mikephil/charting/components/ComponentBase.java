// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.ComponentBase, written from
// this tree's callers: what every chart part (axis, legend, description) keeps.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float textSize;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
