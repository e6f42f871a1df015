// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis, written from this
// tree's callers: a left or right value axis with its range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float axisMaximum;
    private float axisMinimum;
    private boolean granularityEnabled;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }
}
