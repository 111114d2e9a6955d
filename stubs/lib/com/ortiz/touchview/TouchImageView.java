// Stand-in for TouchImageView (com.ortiz.touchview; not served by any registry): only the members the app
// calls. A plain ImageView that keeps its zoom values; it draws the image fitted, without touch zoom.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    private float mMinZoom = 1.0f;
    private float mZoom = 1.0f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
        if (mZoom < mMinZoom) mZoom = mMinZoom;
    }

    /**
     * The zoom never goes below the minimum.
     */
    public void setZoom(float zoom) {
        mZoom = Math.max(zoom, mMinZoom);
    }
}
