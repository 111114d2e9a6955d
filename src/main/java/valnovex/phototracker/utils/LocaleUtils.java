package valnovex.phototracker.utils;

import java.util.Locale;

/**
 * Locale from a code string; the same parsing as LocaleHelper.getLocaleByCode.
 */
public class LocaleUtils {

    public static Locale getLocaleFromString(String localeString) {
        return LocaleHelper.getLocaleByCode(localeString);
    }
}
