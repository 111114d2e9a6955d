// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A plain chart view: keeps its data, draws each data set as a line, selects the value under a
 * tap and zooms / drags along x.
 */
public abstract class Chart extends View {

    protected LineData mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight mHighlight;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public Chart(Context context) {
        super(context);
        init(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap with no entry under it changes nothing, and tapping the value that is
                // already selected selects it again, whereas MPAndroidChart clears the selection
                // and calls onNothingSelected in both cases.
                Highlight highlight = getHighlightByTouchPoint(e.getX());
                if (highlight != null) {
                    highlightValue(highlight, true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
                // Dragging moves only along x here, while MPAndroidChart's line chart drags along
                // y as well by default.
                matrix.postTranslate(-distanceX, 0);
                mViewPortHandler.refresh(limit(matrix), Chart.this, true);
                if (mGestureListener != null) {
                    mGestureListener.onChartTranslate(e2, -distanceX, 0);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
                // Pinching zooms only along x, while MPAndroidChart's line chart zooms both axes
                // by default.
                matrix.postScale(detector.getScaleFactor(), 1f, detector.getFocusX(), 0f);
                mViewPortHandler.refresh(limit(matrix), Chart.this, true);
                if (mGestureListener != null) {
                    // The motion event is always null here, while MPAndroidChart passes the touch
                    // event to onChartScale.
                    mGestureListener.onChartScale(null, detector.getScaleFactor(), 1f);
                }
                return true;
            }
        });
    }

    /**
     * Never zoomed out below the whole data nor dragged past its ends.
     */
    private Matrix limit(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = Math.max(1f, values[Matrix.MSCALE_X]);
        float minTrans = -getWidth() * (scaleX - 1f);
        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MTRANS_X] = Math.min(0f, Math.max(minTrans, values[Matrix.MTRANS_X]));
        matrix.setValues(values);
        return matrix;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        postInvalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        mHighlight = null;
        postInvalidate();
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    /**
     * Marks the position; with callListener the selection listener is told the entry under it.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        mHighlight = highlight;
        if (callListener && mSelectionListener != null) {
            Entry entry = mData == null || highlight == null ? null : mData.getEntryForHighlight(highlight);
            if (entry == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(entry, highlight);
            }
        }
        postInvalidate();
    }

    // region Drawing
    private float[] getBounds() {
        float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            ILineDataSet dataSet = mData.getDataSetByIndex(d);
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                bounds[0] = Math.min(bounds[0], entry.getX());
                bounds[1] = Math.max(bounds[1], entry.getX());
                bounds[2] = Math.min(bounds[2], entry.getY());
                bounds[3] = Math.max(bounds[3], entry.getY());
            }
        }
        return bounds;
    }

    private float toScreenX(float x, float[] bounds) {
        float[] values = new float[9];
        mViewPortHandler.getMatrixTouch().getValues(values);
        float range = bounds[1] > bounds[0] ? bounds[1] - bounds[0] : 1f;
        return (x - bounds[0]) / range * getWidth() * values[Matrix.MSCALE_X] + values[Matrix.MTRANS_X];
    }

    private float toScreenY(float y, float[] bounds) {
        float range = bounds[3] > bounds[2] ? bounds[3] - bounds[2] : 1f;
        return getHeight() - (y - bounds[2]) / range * getHeight();
    }

    private Highlight getHighlightByTouchPoint(float screenX) {
        if (mData == null || mData.getDataSetCount() == 0 || getWidth() == 0) {
            return null;
        }
        float[] bounds = getBounds();
        float[] values = new float[9];
        mViewPortHandler.getMatrixTouch().getValues(values);
        float range = bounds[1] > bounds[0] ? bounds[1] - bounds[0] : 1f;
        float x = bounds[0] + (screenX - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]) * range;
        // Only the data set at index 0 is searched, while MPAndroidChart picks the data set
        // nearest the touch.
        Entry entry = mData.getEntryForHighlight(new Highlight(x, Float.NaN, 0));
        return entry == null ? null : new Highlight(entry.getX(), entry.getY(), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing at all is drawn, while MPAndroidChart writes its no-data text
        // instead.
        if (mData == null) {
            return;
        }
        float[] bounds = getBounds();
        mPaint.setStrokeWidth(3f);
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            ILineDataSet dataSet = mData.getDataSetByIndex(d);
            if (dataSet.getEntryCount() == 0) {
                continue;
            }
            // Each data set is drawn only as straight segments between its points, with no axes,
            // grid, legend, circles, fill or value labels, so the data set's mode, fill and circle
            // settings change nothing on screen.
            Path path = new Path();
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                float sx = toScreenX(entry.getX(), bounds);
                float sy = toScreenY(entry.getY(), bounds);
                if (i == 0) {
                    path.moveTo(sx, sy);
                } else {
                    path.lineTo(sx, sy);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(dataSet.getColor());
            canvas.drawPath(path, mPaint);
        }
        if (mHighlight != null) {
            float sx = toScreenX(mHighlight.getX(), bounds);
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(sx, 0, sx, getHeight(), mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDescription.getTextColor());
        mPaint.setTextSize(24f);
        // The description is written at the bottom left, while MPAndroidChart places it at the
        // bottom right by default.
        canvas.drawText(mDescription.getText(), 4f, getHeight() - 4f, mPaint);
    }
    // endregion

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
