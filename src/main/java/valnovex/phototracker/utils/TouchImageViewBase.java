/*
 * TouchImageView subclass whose constructors pass straight through; its one change is that
 * exceptions thrown while drawing are caught and logged, so a failing draw is skipped instead of
 * crashing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.ortiz.touchview.TouchImageView;

import org.apache.sanselan.util.Debug;

public class TouchImageViewBase extends TouchImageView {
    private static final String TAG = "TouchImageViewBase";

    public TouchImageViewBase(Context context) {
        super(context);
    }

    public TouchImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Wraps the parent drawing so an exception skips drawing this view for that pass instead of
     * propagating out of the draw call.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage()+"\n"+Debug.getStackTrace(e));
        }
    }

}
