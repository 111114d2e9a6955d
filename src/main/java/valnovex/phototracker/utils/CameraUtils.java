/*
 * Finds installed activities that can take a picture through the image-capture intent, then looks
 * one up by package name to show its icon and label. getCameraAppsResolveInfo is the shared
 * source: it runs the generic intent query and, on API 30 and later, adds a separate query for
 * each listed camera package. getResolveCameraAppInfoByPackageName scans that list. The drawable
 * and title helpers fall back to app resources when it finds no match. Every method taking a
 * context returns an empty list or null for a null context.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

public class CameraUtils {

    private static final String TAG = "CameraUtils";

    // known camera apps
    static final String CAMERA_SPECIFIC_APPS[] = {
            "best.camera",
            "net.sourceforge.opencamera",
            "com.google.android.GoogleCamera",
            "tools.photo.hd.camera",
    };


    /**
     * The results of the two queries are simply appended, so an activity matched by both the
     * generic query and a by-package query appears twice. Any exception is logged, and whatever
     * retList held at that point is returned, which can be the generic result alone.
     */
    public static List<ResolveInfo> getCameraAppsResolveInfo(Context context) {
        List<ResolveInfo> retList = new ArrayList<>();

        try {
            if (Utils.isNull(context)) return retList;

            // A null package leaves the intent unbound, so every capture handler can match it.
            Intent takePictureIntent = getCameraIntent(null);
            PackageManager packageManager = context.getPackageManager();

            // Verify that the intent will resolve to an activity
            retList = packageManager.queryIntentActivities(takePictureIntent, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // also query the known camera apps by package name
                List<ResolveInfo> resolveinfoList = getCameraSpecificAppsInfo(context);
                retList.addAll(resolveinfoList);
            }

        } catch (Exception e) {
            Log.w(TAG, "getCameraAppsResolveInfo: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        return retList;
    }

    /**
     * A null or blank packageName gives an intent that any capture app can resolve; otherwise the
     * intent is limited to that one package.
     */
    public static Intent getCameraIntent(String packageName) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!StringUtils.isNullOrBlank(packageName)) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    private static List<ResolveInfo> getCameraSpecificAppInfo(String packageName, PackageManager packageManager) {
        Intent takePictureIntent = getCameraIntent(packageName);
        // Verify that the intent will resolve to an activity
        return packageManager.queryIntentActivities(takePictureIntent, 0);
    }

    private static List<ResolveInfo> getCameraSpecificAppsInfo(Context context) {
        List<ResolveInfo> retList = new ArrayList<>();
        if (Utils.isNull(context)) return retList;
        PackageManager packageManager = context.getPackageManager();
        // Each listed package is queried on its own; a package with no capture activity just
        // contributes an empty list.
        for (String name : CAMERA_SPECIFIC_APPS) {
            List<ResolveInfo> list = getCameraSpecificAppInfo(name, packageManager);
            retList.addAll(list);
        }
        return retList;
    }

    /**
     * Returns the matched app's icon, or the built-in camera icon when the package matches no
     * capture activity. The result is null for a null context or when loading throws.
     */
    public static Drawable getPhotoDefaultAppDrawable(String photoDefaultApplication, Context context) {
        Drawable retval = null;

        try {
            if (Utils.isNull(context)) return null;
            ResolveInfo resolveCameraAppInfo = CameraUtils.getResolveCameraAppInfoByPackageName(photoDefaultApplication, context);
            if (!Utils.isNull(resolveCameraAppInfo)) {
                retval = PackageUtils.loadIcon(resolveCameraAppInfo, context);
            } else {
                retval = AppCompatResources.getDrawable(context, R.mipmap.ic_camera);
            }
        } catch (Exception e) {
            Log.w(TAG, "getPhotoDefaultAppDrawable: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        return retval;
    }

    /**
     * A match gives a two-line title, the app label then a newline then the package name; no match
     * gives the default title string. A null context returns null, while an exception returns the
     * empty string unless retval was already set.
     */
    public static String getPhotoDefaultAppTitle(String photoDefaultApplication, Context context) {
        String retval = StringUtils.EMPTY_STRING;
        try {
            if (Utils.isNull(context)) return null;
            ResolveInfo resolveCameraAppInfo = CameraUtils.getResolveCameraAppInfoByPackageName(photoDefaultApplication, context);
            if (!Utils.isNull(resolveCameraAppInfo)) {
                retval = resolveCameraAppInfo.loadLabel(context.getPackageManager()).toString() + "\n" + photoDefaultApplication;
            } else {
                retval = context.getString(R.string.setting_photo_default_app_title);
            }
        } catch (Exception e) {
            Log.w(TAG, "getPhotoDefaultAppTitle: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        return retval;
    }

    /**
     * Returns the first entry whose activity belongs to packageName, skipping null entries and
     * null activity info. The full package-manager query runs again on every call, so the drawable
     * and title helpers each pay for it separately.
     */
    public static ResolveInfo getResolveCameraAppInfoByPackageName(String packageName, Context context) {
        if (Utils.isNull(context)) return null;
        List<ResolveInfo> resolveInfoList = getCameraAppsResolveInfo(context);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (!Utils.isNull(resolveInfo) && !Utils.isNull(resolveInfo.activityInfo)) {
                if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                    return resolveInfo;
                }
            }
        }
        return null;
    }

}
