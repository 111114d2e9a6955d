// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;

/**
 * A chart of lines with a left and a right value axis.
 */
public class LineChart extends Chart {
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Undoes any zoom and drag.
     */
    public void fitScreen() {
        mViewPortHandler.refresh(new Matrix(), this, true);
    }
}
