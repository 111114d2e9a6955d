package valnovex.phototracker.utils;

/**
 * The utility class to work with Huawei devices
 *
 */

public class HuaweiUtils {

    /**
     * Always returns false, so callers always take the non-Huawei path.
     */
    public static boolean isHuaweiBuild() {
        return false;
    }

}
