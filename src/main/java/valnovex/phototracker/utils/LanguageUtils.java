/*
 * Works out which locale the app should use and how to name the choices. The choice is the
 * "map_language" entry in the default shared preferences. When that entry is unset, not in the
 * list, or equal to the system_language resource string, the device's system locale is used
 * instead. Codes come from the locales array resource, and display names are built in the same
 * order, so one index serves both lists. Applying a locale is handed to LocaleHelper, with
 * exceptions logged and, when attaching, a plain onAttach as the fallback.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

public class LanguageUtils {

    private static final String TAG = "LanguageUtils";

    /**
     * Returns the context to attach. In the default case the system language is first set through
     * LocaleHelper, and then onAttach is called without a code; otherwise the saved code is passed
     * directly.
     */
    public static Context attachCustomLanguage(Context context) {
        try {
            if (isDefaultLanguage(context)) {
                LocaleHelper.setLocale(context, getAndroidSystemLanguage(context));
                return LocaleHelper.onAttach(context);
            } else {
                String currentLanguage = getLanguageSetting(context);
                return LocaleHelper.onAttach(context, currentLanguage);
            }
        }catch(Exception e) {
            Log.e(TAG, e.getMessage() + '\n' + Debug.getStackTrace(e));
            return LocaleHelper.onAttach(context);
        }
    }

    /**
     * Same branching as attachCustomLanguage, but failures are only logged and nothing is
     * returned.
     */
    public static void forceRefreshLocale(Context context) {
        try {
            if (isDefaultLanguage(context)) {
                LocaleHelper.forceRefreshLocale(context, getAndroidSystemLanguage(context));
            } else {
                String currentLanguage = getLanguageSetting(context);
                LocaleHelper.forceRefreshLocale(context, currentLanguage);
            }
        }catch(Exception e) {
            Log.e(TAG, e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
    }

    @SuppressWarnings("deprecation")
    public static String getAndroidSystemLanguage(Context context) {
        String res;
        try {
            res = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage() + '\n' + Debug.getStackTrace(e));
            res = Locale.getDefault().toString();
        }
        return res;
    }

    /**
     * An unknown saved code maps to index 0 through getLanguageIndex, so it shows the first
     * entry's name. The system_language text is returned only when the name list is missing or the
     * index falls outside it, as with an empty array.
     */
    public static String getCurrentDisplayLanguage(Context context) {
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        // ---
        String[] displayLanguageList = getDisplayLanguages(context);
        String languageCode = getLanguageSetting(context);
        int languageIndex = getLanguageIndex(languageCode, context);
        // ---
        if (!Utils.isNull(displayLanguageList) && (languageIndex >= 0) && (languageIndex < displayLanguageList.length)) {
            return displayLanguageList[languageIndex];
        } else {
            return context.getString(R.string.system_language);
        }
    }

    /**
     * Builds "Native language - Native country (English language name)", dropping the country part
     * when the locale has none; a language-only German locale gives "Deutsch (German)".
     */
    private static String getDisplayLanguage(String languageCode) {
        Locale locale = LocaleHelper.getLocaleByCode(languageCode);
        String displayName =
                StringUtils.capitalize(locale.getDisplayLanguage(locale)) +
                        (StringUtils.isNullOrBlank(locale.getDisplayCountry(locale)) ? StringUtils.EMPTY_STRING : " - " + StringUtils.capitalize(locale.getDisplayCountry(locale))) +
                        " (" + locale.getDisplayLanguage(Locale.ENGLISH) + ")";
        return displayName;
    }

    /**
     * Keeps the order of getLanguages, so positions match getLanguageIndex. The entry equal to the
     * system_language text is shown as that text rather than read as a locale code.
     */
    public static String[] getDisplayLanguages(Context context) {
        String[] languages = getLanguages(context);
        List<String> list = new ArrayList<>();
        for (String language: languages) {
            if (language.equals(context.getString(R.string.system_language))) {
                list.add(context.getString(R.string.system_language));
            } else {
                list.add(getDisplayLanguage(language));
            }
        }
        return list.toArray(new String[]{});
    }

    /**
     * A code absent from the list gives 0 instead of -1: for codes ["en", "de"], "de" gives 1 and
     * "fr" gives 0.
     */
    public static int getLanguageIndex(String language, Context context)
    {
        List<String> languages = Arrays.asList(getLanguages(context));
        int res = languages.indexOf(language);
        return res == -1 ? 0 : res;
    }

    public static String getLanguageSetting(Context context)  {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved value, the system_language text itself is returned, which the other
        // methods treat as the marker for following the system locale.
        return settings.getString("map_language", context.getString(R.string.system_language));
    }

    public static String[] getLanguages(Context context) {
        if(Utils.isNull(context) || Utils.isNull(context.getResources())) {
            // Without a context or its resources, only English is offered.
            return new String[]{"en"};
        }
        return context.getResources().getStringArray(R.array.locales);
    }

    /**
     * Is default language selected?
     * @return `true` in case of system language or not supporting language, otherwise `false`
     */
    public static boolean isDefaultLanguage(Context context) {
        if(Utils.isNull(context)) {
            return true;
        }
        String language = getLanguageSetting(context);
        // The membership test comes first. Arrays.asList(...).contains(null) is false, so a null
        // setting short-circuits to true before equals could be called on it.
        return !isSupportingLanguage(language, context) || StringUtils.isNullOrBlank(language) || language.equals(context.getString(R.string.system_language));
    }

    private static boolean isSupportingLanguage(String language, Context context) {
        // getLanguageIndex() never returns -1, so look the language up directly
        return Arrays.asList(getLanguages(context)).contains(language);
    }
}
