// Stand-in for the RuStore billing SDK (not served by any registry): only the members that the SDK parts
// kept in the first commit (ru/rustore/**) call. No RuStore app runs here.
package ru.rustore.sdk.core.util;

import android.content.Context;

/** Ways into the RuStore app; without it here they do nothing. */
public final class RuStoreUtils {
    private RuStoreUtils() {
    }

    public static void openRuStoreDownloadInstruction(Context context) {
    }

    public static void openRuStore(Context context) {
    }

    public static void openRuStoreAuthorization(Context context) {
    }
}
