/*
 * Shows a preset light-grey tooltip below an anchor view and asks the anchor to dismiss it three
 * seconds later. The overload taking a resource id resolves the text and passes it to the string
 * overload, which builds and shows the tooltip. The caller's listener runs on any close, whether
 * from a tap or from the timer.
 */
package valnovex.phototracker.simpletooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

/**
 * A hint tooltip under a view that hides by itself after a few seconds.
 */
public class SimpleTooltipUtils {

    private static final long AUTO_HIDE_MS = 3000;

    public static void showAutoHide(int textResId, View anchorView, Context context,
                                             SimpleTooltip.OnDismissListener onDismissListener) {
        // With a null context nothing is shown; the anchor check is left to the other overload.
        if (!Utils.isNull(context)) {
            showAutoHide(context.getString(textResId), anchorView, context, onDismissListener);
        }
    }

    public static void showAutoHide(String text, View anchorView, Context context,
                                             SimpleTooltip.OnDismissListener onDismissListener) {
        if (Utils.isNullVarArgs(anchorView, context)) {
            return;
        }
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                .anchorView(anchorView)
                .text(text)
                .textColor(R.color.dark_gray)
                .backgroundColor(ContextCompat.getColor(context, R.color.white_smoke))
                .arrowColor(ContextCompat.getColor(context, R.color.white_smoke))
                .gravity(Gravity.BOTTOM)
                .onDismissListener(onDismissListener)
                .build();
        tooltip.show();
        // The timed dismiss is posted through the anchor view and calls dismiss, which does
        // nothing if a tap has already closed the tooltip.
        anchorView.postDelayed(tooltip::dismiss, AUTO_HIDE_MS);
    }
}
