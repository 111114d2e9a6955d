package valnovex.phototracker.utils;

import valnovex.phototracker.BuildConfig;

/**
 * The utility class for the RuStore build
 */
public class RuStoreUtils {

    /** The build's RuStore flag. */
    public static boolean isRuStoreBuild() {
        return BuildConfig.RUSTORE;
    }
}
