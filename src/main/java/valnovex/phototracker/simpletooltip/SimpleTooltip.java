/*
 * Builds a tooltip from a Builder's settings and shows it in a focusable PopupWindow beside an
 * anchor view. show assembles a vertical LinearLayout holding the text box and a small square
 * rotated 45 degrees that serves as the arrow, ordered by gravity. It then places the window above
 * the anchor at computed screen coordinates, or below it as a drop-down. Each show creates a new
 * window and stores it in mPopupWindow, which isShowing and dismiss read. The builder's dismiss
 * listener runs from the window's own dismiss callback, so it fires however the tooltip closes.
 */
package valnovex.phototracker.simpletooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.utils.Utils;

/**
 * A tooltip: a short text in a coloured box with a small arrow, shown beside an anchor view.
 * Any tap dismisses it; isPressedInside tells whether the tap was on the tooltip itself.
 */
public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    /**
     * Both sizes are in dp and are converted to pixels by dp() each time show runs.
     */
    private static final int PADDING_DP = 8;
    private static final int ARROW_DP = 8;

    private final Builder mBuilder;
    private PopupWindow mPopupWindow;
    /**
     * Set to true only by a touch-down on the tooltip itself and never reset, so once it is true
     * it stays true for this instance.
     */
    private boolean mPressedInside = false;

    private SimpleTooltip(Builder builder) {
        mBuilder = builder;
    }

    public boolean isPressedInside() {
        return mPressedInside;
    }

    public boolean isShowing() {
        return !Utils.isNull(mPopupWindow) && mPopupWindow.isShowing();
    }

    public void show() {
        final Context context = mBuilder.mContext;
        // With no context or no anchor the tooltip is silently not shown.
        if (Utils.isNullVarArgs(context, mBuilder.mAnchorView)) {
            return;
        }
        if (mBuilder.mAnchorView.getWindowToken() == null) {
            // not attached yet (first onResume): a view runs its posted actions once it is attached
            mBuilder.mAnchorView.post(this::show);
            return;
        }
        // Only Gravity.TOP places the tooltip above; every other value, including LEFT and RIGHT,
        // places it below.
        boolean above = mBuilder.mGravity == Gravity.TOP;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        View arrow = new View(context);
        int arrowSize = dp(ARROW_DP, context);
        arrow.setBackgroundColor(mBuilder.mArrowColor);
        // The rotated square shows as a diamond, and the negative margin set below pulls half of
        // it into the text box, so only a triangle sticks out when the arrow has the box's colour.
        arrow.setRotation(45);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);

        TextView textView = new TextView(context);
        textView.setText(mBuilder.mText);
        textView.setTextColor(mBuilder.mTextColor);
        textView.setBackgroundColor(mBuilder.mBackgroundColor);
        int padding = dp(PADDING_DP, context);
        textView.setPadding(padding, padding, padding, padding);

        if (above) {
            content.addView(textView);
            // At density 2.0, arrowSize is 16 px and the margin is -8 px, so the arrow overlaps
            // the box by half its side.
            arrowParams.topMargin = -arrowSize / 2;
            content.addView(arrow, arrowParams);
        } else {
            arrowParams.bottomMargin = -arrowSize / 2;
            content.addView(arrow, arrowParams);
            content.addView(textView);
        }
        // Returning true consumes every touch on the tooltip, but only ACTION_DOWN records the
        // inside press and closes it.
        content.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPressedInside = true;
                dismiss();
            }
            return true;
        });

        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside is closed by the PopupWindow itself. That close still runs the dismiss
        // listener below but leaves mPressedInside false, which is how callers tell the two kinds
        // of tap apart.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(() -> {
            if (!Utils.isNull(mBuilder.mOnDismissListener)) {
                mBuilder.mOnDismissListener.onDismiss(SimpleTooltip.this);
            }
        });
        // A fade from transparent to opaque over mAnimationDuration ms; with the builder defaults
        // (not animated, duration 0) no fade runs.
        if (mBuilder.mAnimated) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(mBuilder.mAnimationDuration);
            content.startAnimation(animation);
        }
        if (above) {
            // showAtLocation needs the content's height before layout, so the content is measured
            // without limits first. An anchor whose top is at y=500 and content 120 px tall put
            // the window's top at y=380. The x is the anchor's left edge, not its centre.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] location = new int[2];
            mBuilder.mAnchorView.getLocationOnScreen(location);
            mPopupWindow.showAtLocation(mBuilder.mAnchorView, Gravity.NO_GRAVITY, location[0],
                    location[1] - content.getMeasuredHeight());
        } else {
            // Puts the window's top-left corner at the anchor's bottom-left corner.
            mPopupWindow.showAsDropDown(mBuilder.mAnchorView);
        }
    }

    public void dismiss() {
        // Does nothing when the tooltip was never shown or is already closed, so a late timed
        // dismiss after a tap has no effect.
        if (isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private static int dp(int value, Context context) {
        // applyDimension multiplies by the screen density and the cast truncates: 8 dp at density
        // 2.625 gives 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The built tooltip keeps a reference to this builder and reads its fields when show runs, so
     * changes made to the builder after build() take effect at the next show.
     */
    public static class Builder {
        private final Context mContext;
        private View mAnchorView;
        private CharSequence mText;
        /**
         * Defaults: black text in a white box with a white arrow, shown below the anchor with no
         * fade.
         */
        private int mTextColor = Color.BLACK;
        private int mBackgroundColor = Color.WHITE;
        private int mArrowColor = Color.WHITE;
        private int mGravity = Gravity.BOTTOM;
        private boolean mAnimated = false;
        private long mAnimationDuration = 0;
        private OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchorView(View anchorView) {
            mAnchorView = anchorView;
            return this;
        }

        public Builder text(int textResId) {
            // The resource is resolved immediately through the builder's context, not at show
            // time.
            mText = mContext.getString(textResId);
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        /** The text colour, given as a colour resource. */
        public Builder textColor(int colorResId) {
            mTextColor = ContextCompat.getColor(mContext, colorResId);
            return this;
        }

        /**
         * Unlike textColor, this takes a colour value, not a colour resource id; arrowColor does
         * the same.
         */
        public Builder backgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            mArrowColor = color;
            return this;
        }

        /** Gravity.TOP shows the tooltip above the anchor, anything else below it. */
        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            mAnimated = animated;
            return this;
        }

        public Builder animationDuration(long duration) {
            mAnimationDuration = duration;
            return this;
        }

        /** The tooltip never dims the screen behind it, so there is nothing to switch here. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
