// Stand-in for MPAndroidChart (not served by any registry): a plain view that keeps its LineData
// and draws each data set as a polyline scaled over the min/max x and y of all entries, with
// x labels from the axis value formatter and the description text at the bottom right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Unlike MPAndroidChart's LineChart, this view draws no legend, grid, axis lines, y-axis labels or
 * entry circles. getLegend() and the data sets' circle setting are kept but never read while
 * drawing.
 */
public class LineChart extends View {
    private static final int X_LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float labelSize = 10 * density;
        float left = getPaddingLeft() + 8 * density;
        float top = getPaddingTop() + 8 * density;
        float right = getWidth() - getPaddingRight() - 8 * density;
        float bottom = getHeight() - getPaddingBottom() - 2 * labelSize;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getValues()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }

        // When there is no data or no entries, only the description is drawn, whereas the library
        // shows its no-data text.
        if (minX <= maxX) {
            for (LineDataSet set : data.getDataSets()) {
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = scale(e.getX(), minX, maxX, left, right);
                    float py = scale(e.getY(), minY, maxY, bottom, top);
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                linePaint.setColor(set.getColor());
                linePaint.setStrokeWidth(set.getLineWidth() * density);
                canvas.drawPath(path, linePaint);
            }

            if (xAxis.getValueFormatter() != null) {
                textPaint.setTextSize(labelSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                int count = maxX > minX ? X_LABEL_COUNT : 1;
                float previous = Float.NaN;
                for (int i = 0; i < count; i++) {
                    float x = count == 1 ? minX : minX + (maxX - minX) * i / (count - 1);
                    float granularity = xAxis.getGranularity();
                    if (xAxis.isGranularityEnabled() && granularity > 0) {
                        x = Math.round(x / granularity) * granularity;
                    }
                    if (x == previous) {
                        continue;
                    }
                    previous = x;
                    String label = xAxis.getValueFormatter().getFormattedValue(x, xAxis);
                    // Labels always go below the plot here, whatever XAxis.getPosition() says. The
                    // library places them by that position, which is top by default.
                    canvas.drawText(label, scale(x, minX, maxX, left, right), bottom + labelSize * 1.2f, textPaint);
                }
            }
        }

        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            textPaint.setTextSize(description.getTextSize() * density);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - 4 * density,
                    getHeight() - getPaddingBottom() - 4 * density, textPaint);
        }
    }

    private static float scale(float value, float min, float max, float from, float to) {
        if (max <= min) {
            return (from + to) / 2;
        }
        return from + (value - min) / (max - min) * (to - from);
    }
}
