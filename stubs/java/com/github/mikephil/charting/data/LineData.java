// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData, written from this
// tree's callers: the lines a LineChart shows.
package com.github.mikephil.charting.data;

public class LineData {

    private LineDataSet[] dataSets;
    private int valueTextColor;
    private float valueTextSize;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.length;
    }

    public LineDataSet getDataSetByIndex(int index) {
        return dataSets[index];
    }

    // The chart reads the sets afresh on every draw, so there is nothing to recompute.
    public void notifyDataChanged() {
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
