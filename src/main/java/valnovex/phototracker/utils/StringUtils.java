package valnovex.phototracker.utils;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * String helpers used all over the app.
 */
public class StringUtils {

    public static final String EMPTY_STRING = "";
    public static final String ONE_SPACE_STRING = " ";

    private static final String ELLIPSIS = "…";

    /** Languages whose flag is not the country of the same two letters. */
    private static final Map<String, String> LANGUAGE_COUNTRIES = new HashMap<>();
    static {
        LANGUAGE_COUNTRIES.put("en", "GB");
        LANGUAGE_COUNTRIES.put("uk", "UA");
        LANGUAGE_COUNTRIES.put("be", "BY");
        LANGUAGE_COUNTRIES.put("kk", "KZ");
        LANGUAGE_COUNTRIES.put("ja", "JP");
        LANGUAGE_COUNTRIES.put("zh", "CN");
        LANGUAGE_COUNTRIES.put("ko", "KR");
        LANGUAGE_COUNTRIES.put("el", "GR");
        LANGUAGE_COUNTRIES.put("da", "DK");
        LANGUAGE_COUNTRIES.put("sv", "SE");
        LANGUAGE_COUNTRIES.put("cs", "CZ");
        LANGUAGE_COUNTRIES.put("he", "IL");
        LANGUAGE_COUNTRIES.put("hi", "IN");
        LANGUAGE_COUNTRIES.put("fa", "IR");
        LANGUAGE_COUNTRIES.put("vi", "VN");
        LANGUAGE_COUNTRIES.put("ar", "SA");
        LANGUAGE_COUNTRIES.put("et", "EE");
        LANGUAGE_COUNTRIES.put("sl", "SI");
        LANGUAGE_COUNTRIES.put("sr", "RS");
        LANGUAGE_COUNTRIES.put("ka", "GE");
        LANGUAGE_COUNTRIES.put("hy", "AM");
    }

    public static boolean isNullOrBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    /** The first argument that is not null or blank, or null. */
    public static String coalesce(String... strings) {
        if (strings == null) {
            return null;
        }
        for (String string : strings) {
            if (!isNullOrBlank(string)) {
                return string;
            }
        }
        return null;
    }

    public static String noNullStr(String string) {
        return string == null ? EMPTY_STRING : string;
    }

    public static String trim(String string) {
        return string == null ? null : string.trim();
    }

    public static String capitalize(String string) {
        if (isNullOrBlank(string)) {
            return string;
        }
        return string.substring(0, 1).toUpperCase(Locale.getDefault()) + string.substring(1);
    }

    /** At most maxLen characters of the string; a cut string ends with an ellipsis when asked. */
    public static String left(String string, int maxLen, boolean addEllipsis) {
        if (string == null || string.length() <= maxLen) {
            return string;
        }
        return string.substring(0, maxLen) + (addEllipsis ? ELLIPSIS : EMPTY_STRING);
    }

    /** Comma-separated list, e.g. of column names for SQL. */
    public static String array2String(String[] array) {
        return array == null ? EMPTY_STRING : String.join(", ", array);
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(noNullStr(html), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** "#RRGGBB" of a colour int. */
    public static String formatHexColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String getAltitudeFormatted(double altitude) {
        return String.format(Locale.getDefault(), "%.0f", altitude);
    }

    public static String getGEOFormatted(double coordinate) {
        return String.format(Locale.US, "%.6f", coordinate);
    }

    /** The flag of the language's country, e.g. "de" gives the German flag; blank for no language. */
    public static String getEmojiByLanguage(String langCode) {
        if (isNullOrBlank(langCode) || langCode.length() < 2) {
            return EMPTY_STRING;
        }
        String language = langCode.substring(0, 2).toLowerCase(Locale.US);
        String country = LANGUAGE_COUNTRIES.containsKey(language) ? LANGUAGE_COUNTRIES.get(language) : language.toUpperCase(Locale.US);
        if (!Character.isLetter(country.charAt(0)) || !Character.isLetter(country.charAt(1))) {
            return EMPTY_STRING;
        }
        int first = Character.codePointAt(country, 0) - 'A' + 0x1F1E6;
        int second = Character.codePointAt(country, 1) - 'A' + 0x1F1E6;
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    /** True when every character fits ISO-8859-1 (a safe file name charset). */
    public static boolean isISOString(String string) {
        return !isNullOrBlank(string) && StandardCharsets.ISO_8859_1.newEncoder().canEncode(string);
    }

    /** True when the string holds only Latin letters, digits and plain punctuation. */
    public static boolean isLatinString(String string) {
        return !isNullOrBlank(string) && string.matches("[\\p{Alnum}\\p{Punct} ]+");
    }

    public static boolean isValidUUID(String string) {
        return toUUID(string) != null;
    }

    public static UUID toUUID(String string) {
        if (isNullOrBlank(string)) {
            return null;
        }
        try {
            return UUID.fromString(string);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
