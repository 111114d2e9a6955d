/*
 * Builds a text block to append to e-mails. It holds a dashed separator, then the app name and
 * version, package name, installer package, device maker and model, Android release and API level,
 * and the default locale.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import valnovex.phototracker.R;

/**
 * Device and app details appended to e-mails sent to the developer.
 */
public class EMailUtils {

    public static String getEMailSuffix(Context context) {
        // A null context gives an empty suffix, since the app name and package lines need it.
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        return "\n-----------------------------------------------------------" +
                "\nApp: " + context.getString(R.string.app_name) + " " + EnvironmentUtils.getAppVersion(context) +
                "\nPackage: " + ProtectUtils.getApplicationPackageName(context) +
                "\nInstaller: " + ProtectUtils.getInstallerPackageName(context) +
                "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" +
                "\nLanguage: " + Locale.getDefault();
    }
}
