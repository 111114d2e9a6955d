package valnovex.phototracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Applies the app language. The language chosen last through setLocale becomes the default
 * locale of the process, and contexts attached afterwards are given that locale.
 */
public class LocaleHelper {

    /**
     * Language code ("en") of the locale the context's resources use.
     */
    public static String getCurrentLanguage(Context context) {
        if (Utils.isNull(context)) {
            return Locale.getDefault().getLanguage();
        }
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
    }

    /**
     * Parses codes such as "de", "en_US" or "pt-BR". A blank code gives the default locale.
     */
    public static Locale getLocaleByCode(String code) {
        if (StringUtils.isNullOrBlank(code)) {
            return Locale.getDefault();
        }
        String[] parts = code.split("[_-]");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public static void setLocale(Context context, String language) {
        Locale.setDefault(getLocaleByCode(language));
    }

    /**
     * Switches the context's existing resources to the language at once (for contexts created
     * before the change).
     */
    @SuppressWarnings("deprecation")
    public static void forceRefreshLocale(Context context, String language) {
        setLocale(context, language);
        if (Utils.isNull(context)) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Returns the context with the current language, for attachBaseContext.
     */
    public static Context onAttach(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return context.createConfigurationContext(configuration);
    }

    public static Context onAttach(Context context, String language) {
        setLocale(context, language);
        return onAttach(context);
    }

    /**
     * Keeps the app language in an override configuration that would otherwise carry the system
     * locale.
     */
    public static void applyOverrideConfiguration(Configuration overrideConfiguration, Context context) {
        if (Utils.isNull(overrideConfiguration)) {
            return;
        }
        overrideConfiguration.setLocale(Locale.getDefault());
    }
}
