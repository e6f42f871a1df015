// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis, written from this
// tree's callers.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position;
    private boolean drawLabels = true;
    private int labelCount;
    private boolean forceLabels;
    private float granularity;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /**
     * Stores the count unclamped, while MPAndroidChart clamps it to between 2 and 25.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
