package valnovex.phototracker.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formatting in the device locale and number parsing that accepts either decimal mark.
 */
public class DecimalUtils {

    public static NumberFormat getIntegerFormat() {
        return NumberFormat.getIntegerInstance(Locale.getDefault());
    }

    public static String formatInteger(int value) {
        return getIntegerFormat().format(value);
    }

    /**
     * Drops spaces, takes a comma as the decimal mark and keeps at most maxDigits characters, so
     * "48,8566 " gives "48.8566".
     */
    public static String prepareForParseDoubleFromAnyLocale(String value, int maxDigits) {
        if (Utils.isNull(value)) {
            return StringUtils.EMPTY_STRING;
        }
        String result = value.replace(" ", StringUtils.EMPTY_STRING).replace(',', '.');
        if (result.length() > maxDigits) {
            result = result.substring(0, maxDigits);
        }
        return result;
    }

    /**
     * Text that is not a number gives 0.
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
