// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Told when the user zooms or drags a chart.
 */
public interface OnChartGestureListener {
    void onChartScale(MotionEvent me, float scaleX, float scaleY);
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
