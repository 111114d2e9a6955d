package valnovex.phototracker.utils;

import android.content.Context;

import valnovex.phototracker.Settings;

/**
 * Converts stored metric values (kilometres, metres) into the distance units chosen in the
 * settings, and picks the matching unit caption.
 */
public class MetricsUtils {

    private static final double MILES_IN_KILOMETER = 0.621371192;
    private static final double FEET_IN_METER = 3.2808399;

    private static boolean isMiles(Context context) {
        return Settings.DistanceUnits.MILES.equals(Settings.get(context).getDistanceUnits());
    }

    /**
     * The caption for the chosen units: milesRes for miles, metricRes otherwise.
     */
    public static String getStringMetrics(int milesRes, int metricRes, Context context) {
        return context.getResources().getString(isMiles(context) ? milesRes : metricRes);
    }

    /**
     * Kilometres into miles when the settings use miles; otherwise the value as it is.
     */
    public static Double toMiles(Number kilometers, Context context) {
        // a total the server has not counted yet reads as none
        return toMiles(Utils.isNull(kilometers) ? 0 : kilometers.doubleValue(), Settings.get(context).getDistanceUnits());
    }

    public static double toMiles(double kilometers, Settings.DistanceUnits distanceUnits) {
        if (Settings.DistanceUnits.MILES.equals(distanceUnits)) {
            return kilometers * MILES_IN_KILOMETER;
        }
        return kilometers;
    }

    /**
     * Metres into feet when the settings use miles; otherwise the value as it is.
     */
    public static Float toFeet(Number meters, Context context) {
        if (isMiles(context)) {
            return (float) (meters.doubleValue() * FEET_IN_METER);
        }
        return meters.floatValue();
    }
}
