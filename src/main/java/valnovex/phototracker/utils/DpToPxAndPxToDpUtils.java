package valnovex.phototracker.utils;

import android.content.res.Resources;

public class DpToPxAndPxToDpUtils {

    /**
     * This method converts device specific pixels to density-independent pixels.
     *
     * @param dp /A value in px (Pixels) unit. Which we need to convert into dp
     * @return An int value to represent dp equivalent to px value
     */
    public static int convertPixelsToDp(int dp) {
        // 160 dpi is the baseline. For example, at 240 dpi 15 px gives 10 dp.
        return Math.round(dp / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @return A int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(int pixels) {
        // For example, at 240 dpi 10 dp gives 15 px. System display metrics are used.
        return Math.round(pixels * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }
}
