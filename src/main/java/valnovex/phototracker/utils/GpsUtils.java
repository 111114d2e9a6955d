package valnovex.phototracker.utils;

import java.util.Locale;

/**
 * Coordinates as text.
 */
public class GpsUtils {

    /**
     * Decimal degrees the way Google Maps takes them, "latitude, longitude" with a dot separator:
     * 5 decimals (about 1 m) when shortFormat is set, else 6. For example 55.7512443, 37.6184217
     * gives "55.75124, 37.61842" (short) or "55.751244, 37.618422".
     */
    public static String formatGoogleMap(double latitude, double longitude, boolean shortFormat) {
        return String.format(Locale.US, shortFormat ? "%.5f, %.5f" : "%.6f, %.6f", latitude, longitude);
    }
}
