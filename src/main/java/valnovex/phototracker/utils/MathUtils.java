package valnovex.phototracker.utils;

public class MathUtils {

    private static final int PRECISION_MIN = 1;
    private static final int PRECISION_MAX = 12;

    private static long getPrecisionLong(final int scale) {
        return (long)pow(10, scale);
    }

    /**
     * The function calculates some power
     * @param num the given value
     * @param power the exponent
     * @return the result of pow();
     */
    public static double pow(final double num, final int power) {
        double result = 1;
        for(int i = 0; i < power; i++) {
            result *= num;
        }
        return result;
    }

    /**
     * Rounds the value to the given number of decimal places;
     * a precision out of range leaves the value unchanged.
     */
    public static double round(final double value, final int precision) {
        // Precision must be 1..12. For example, round(3.14159, 2) scales to 314.159, rounds to 314
        // and gives 3.14.
        if((precision < PRECISION_MIN) || (precision > PRECISION_MAX)) {
            return value;
        }
        final long precisionLong = getPrecisionLong(precision);
        return Math.round(value * precisionLong) / (double)precisionLong;
    }

}
