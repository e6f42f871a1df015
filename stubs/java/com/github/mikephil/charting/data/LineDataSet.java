// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet, written from this
// tree's callers: one line's points, label, axis and look.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

    private List<Entry> values;
    private String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color;
    private int circleColor;
    private float lineWidth = 1f;
    private int fillColor;
    private int highLightColor;
    private boolean drawCircleHole = true;
    private boolean drawCircles = true;
    private boolean drawValues = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    /**
     * Unlike MPAndroidChart, no min and max recalculation follows the new list.
     */
    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public List<Entry> getValues() {
        return values;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * Stored unclamped as given, while MPAndroidChart clamps it to 0.2 to 10 dp and converts it to
     * pixels, which its getLineWidth then returns.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
