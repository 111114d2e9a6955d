package valnovex.phototracker.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Mirrors the zoom and drag along x of one chart onto the other charts, so stacked charts keep
 * showing the same x range.
 */
public class CoupleChartGestureListener implements OnChartGestureListener {

    private final Chart mSrcChart;
    private final Chart[] mDstCharts;

    public CoupleChartGestureListener(Chart srcChart, Chart[] dstCharts) {
        mSrcChart = srcChart;
        mDstCharts = dstCharts;
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        syncCharts();
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        syncCharts();
    }

    private void syncCharts() {
        float[] srcValues = new float[9];
        mSrcChart.getViewPortHandler().getMatrixTouch().getValues(srcValues);
        for (Chart dstChart : mDstCharts) {
            // Hidden charts (no heart rate or cadence data) are left as they are.
            if (Utils.isNull(dstChart) || dstChart.getVisibility() != View.VISIBLE) {
                continue;
            }
            Matrix dstMatrix = new Matrix(dstChart.getViewPortHandler().getMatrixTouch());
            float[] dstValues = new float[9];
            dstMatrix.getValues(dstValues);
            dstValues[Matrix.MSCALE_X] = srcValues[Matrix.MSCALE_X];
            dstValues[Matrix.MTRANS_X] = srcValues[Matrix.MTRANS_X];
            dstMatrix.setValues(dstValues);
            dstChart.getViewPortHandler().refresh(dstMatrix, dstChart, true);
        }
    }
}
