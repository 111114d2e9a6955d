package valnovex.phototracker.utils;

import android.content.res.Resources;

public class DisplayMetricsUtils {

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param dp /A value in px (Pixels) unit. Which we need to convert into dp (Density Pixels)
     * @return An int value to represent density independent pixels equivalent to px (pixels) value.
     */
    public static int convertPixelsToDp(int dp) {
        // 160 dpi is the baseline density. For example, at 480 dpi 300 px gives 100 dp. System
        // display metrics are used, not those of any Context.
        return Math.round(dp / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     */
    public static int convertDpToPixel(int pixels) {
        return Math.round(pixels * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public static float convertPixelsToSp(float px){
        // scaledDensity includes the user's font scale. For example, density 3 with font scale
        // 1.15 gives 3.45, so 69 px is 20 sp.
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float convertSpToPixels(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

}
