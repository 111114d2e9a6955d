package valnovex.phototracker.utils;

/**
 * Null-safe helpers used all over the app.
 */
public class Utils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    /** True when any of the arguments is null. */
    public static boolean isNullVarArgs(Object... objects) {
        if (objects == null) {
            return true;
        }
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean equalsNull(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEquals(Object first, Object second) {
        return equalsNull(first, second);
    }

    /** The first argument that is not null, or null. */
    @SafeVarargs
    public static <T> T coalesce(T... objects) {
        if (objects == null) {
            return null;
        }
        for (T object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                builder.append("    at ").append(element).append('\n');
            }
        }
        return builder.toString();
    }
}
