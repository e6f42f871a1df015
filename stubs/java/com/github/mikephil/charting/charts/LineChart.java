// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart, written from this
// tree's callers: a view that keeps the LineData, axes, legend and description set on it and draws
// each line plainly across the view, x spanning the points' x range and y its axis' range. Touch,
// drag, zoom and animation are not offered.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private Description description = new Description();
    private Legend legend = new Legend();
    private XAxis xAxis = new XAxis();
    private YAxis axisLeft = new YAxis();
    private YAxis axisRight = new YAxis();
    private LineData data;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    // The data is read afresh on every draw.
    public void notifyDataSetChanged() {
    }

    /**
     * MPAndroidChart animates the lines in from left to right over the given duration; this stub
     * only redraws at once and ignores the duration.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    // Touch and drawing options the stand-in does not offer.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            for (Entry entry : data.getDataSetByIndex(i).getValues()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
            }
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
            float rangeX = maxX > minX ? maxX - minX : 1f;
            // The y range comes only from the axis' own minimum and maximum, which the data never
            // widens, unlike MPAndroidChart, which sizes an axis from its data unless limits are
            // set; no axes, grid, labels, legend, description or point circles are drawn.
            float rangeY = axis.getAxisMaximum() > axis.getAxisMinimum() ? axis.getAxisMaximum() - axis.getAxisMinimum() : 1f;
            Path path = new Path();
            boolean first = true;
            for (Entry entry : set.getValues()) {
                float x = getPaddingLeft() + (entry.getX() - minX) / rangeX * width;
                float y = getPaddingTop() + (axis.getAxisMaximum() - entry.getY()) / rangeY * height;
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
    }
}
