/*
 * Turns raw touch events on a view into left or right swipe callbacks. onTouch hands every event
 * to one GestureDetector made in the constructor, and its listener measures each fling and calls
 * the subclass's onSwipeLeft or onSwipeRight. Subclasses supply only those two methods.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes. The context may be null (it is created in a
 * field initializer); the gesture detector then uses the default touch values.
 */
public abstract class OnSwipeTouchHorizontalListener implements View.OnTouchListener {

    /**
     * Both limits are raw numbers, not scaled by screen density: the distance is in pixels, and
     * the velocity is in pixels per second as the detector reports it.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchHorizontalListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector follow the rest of the
                // gesture; returning false here would mean no fling is ever reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Utils.isNullVarArgs(e1, e2)) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Example: 150 px right and 40 px down at 500 px/s is mostly horizontal, past 100
                // px and fast enough, so onSwipeRight runs; 150 px right and 200 px down is not
                // consumed.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();
}
