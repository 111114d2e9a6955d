/*
 * Tells which build and which install the running app is, and opens store or web pages.
 * isProLegalVersion chains three checks: the build's pro flag, the installed package name, and the
 * installer package. getInstallerPackageName reads the installer with whichever call the device's
 * API level offers. Each store test compares that installer name with one constant. Links go out
 * as view intents started from an activity, and the store link falls back to its web page when
 * nothing handles the store's own scheme.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import valnovex.phototracker.BuildConfig;
import valnovex.phototracker.TravelTrackerHelper;

/**
 * Build flavour, licence and store checks. isProVersion is the build's pro flag; isProLegalVersion is
 * the licence check: a pro build, installed as the pro package from one of the stores the app names.
 */
public class ProtectUtils {
    private static final String TAG = "ProtectUtils";

    /**
     * Installer package names as the package manager reports them; only an exact match counts, so
     * an app installed by hand or from an unlisted store matches none of them.
     */
    private static final String INSTALLER_PLAY_MARKET = "com.android.vending";
    private static final String INSTALLER_RUSTORE = "ru.vk.store";
    private static final String INSTALLER_AMAZON = "com.amazon.venezia";
    private static final String INSTALLER_NASHSTORE = "com.nashstore";
    private static final String INSTALLER_HUAWEI = "com.huawei.appmarket";

    private static final String AMAZON_APP_LINK = "amzn://apps/android?p=";
    private static final String AMAZON_WEB_LINK = "https://www.amazon.com/gp/mas/dl/android?p=";

    public static boolean isProVersion() {
        return BuildConfig.PRO_VERSION;
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static boolean isProLegalVersion(Context context) {
        if (!isProVersion() || Utils.isNull(context)) {
            return false;
        }
        if (!TravelTrackerHelper.PACKAGE_NAME_PRO.equals(getApplicationPackageName(context))) {
            return false;
        }
        // Each store test calls getInstallerPackageName again, so this chain can ask the package
        // manager up to five times; the first match ends it.
        return isPlayMarketVersion(context) || isRUStoreVersion(context) || isAmazonVersion(context)
                || isNashStoreVersion(context) || INSTALLER_HUAWEI.equals(getInstallerPackageName(context));
    }

    public static String getApplicationPackageName(Context context) {
        return Utils.isNull(context) ? null : context.getPackageName();
    }

    /** The package of the store that installed the app, or null (e.g. installed by hand). */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackageName(Context context) {
        if (Utils.isNull(context)) {
            return null;
        }
        try {
            // From API 30 the install source info is read instead of the older getter. A failure
            // of either call, such as a package that is not found, is caught below and turns into
            // null, and every store test then reads false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ex) {
            Log.w(TAG, "getInstallerPackageName: " + ex.getMessage());
            return null;
        }
    }

    public static boolean isPlayMarketVersion(Context context) {
        return INSTALLER_PLAY_MARKET.equals(getInstallerPackageName(context));
    }

    public static boolean isRUStoreVersion(Context context) {
        return INSTALLER_RUSTORE.equals(getInstallerPackageName(context));
    }

    public static boolean isAmazonVersion(Context context) {
        return INSTALLER_AMAZON.equals(getInstallerPackageName(context));
    }

    public static boolean isNashStoreVersion(Context context) {
        return INSTALLER_NASHSTORE.equals(getInstallerPackageName(context));
    }

    public static void startWebLink(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Any failure, for example no app to open the link, is only logged together with the URL, so
     * the caller never sees an exception.
     */
    public static void startWebLinkNoException(String url, Activity activity) {
        try {
            startWebLink(url, activity);
        } catch (Exception ex) {
            Log.e(TAG, "startWebLinkNoException: " + url + ": " + ex.getMessage());
        }
    }

    /** The app's page in the Amazon store app, or on the Amazon web site without it. */
    public static void startAmazonLink(String packageName, Activity activity) {
        try {
            startWebLink(AMAZON_APP_LINK + packageName, activity);
        } catch (ActivityNotFoundException ex) {
            startWebLinkNoException(AMAZON_WEB_LINK + packageName, activity);
        }
    }
}
