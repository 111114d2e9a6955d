/*
 * Static permission checks that pick the set of runtime permissions to match the running Android
 * version, then pass it to PermissionUtils.checkAppPermissions. The flag passed with each set is
 * false in every case except the SMS overload, where the caller supplies it. All-files storage
 * access is separate: it is read with Environment.isExternalStorageManager and requested by
 * opening the system settings screen. Versions older than a permission's introduction get true, or
 * false for all-files access, without any call.
 */
package valnovex.phototracker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import valnovex.phototracker.utils.PermissionUtils;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PermissionsHelper {
    /**
     * Used from API 33, where these media permissions replace READ_EXTERNAL_STORAGE for reading
     * images, audio and video.
     */
    static final private String[] mStoragePermissions_33 = { READ_MEDIA_IMAGES,
                                                             READ_MEDIA_AUDIO,
                                                             READ_MEDIA_VIDEO,
                                                             ACCESS_MEDIA_LOCATION };
    /**
     * Used on API 29 to 32, where ACCESS_MEDIA_LOCATION joins the older read/write pair.
     */
    static final private String[] mStoragePermissions = { READ_EXTERNAL_STORAGE,
                                                          WRITE_EXTERNAL_STORAGE,
                                                          ACCESS_MEDIA_LOCATION };
    /**
     * Used below API 29, where ACCESS_MEDIA_LOCATION does not exist.
     */
    static final private String[] mStoragePermissions_old = { READ_EXTERNAL_STORAGE,
                                                              WRITE_EXTERNAL_STORAGE};

    static public String[] FINGERPRINT_PERMISSIONS = new String[] {
        Manifest.permission.USE_FINGERPRINT
    };

    static public String[] SMS_PERMISSIONS = new String[] {
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS
    };

    static public String[] RECORD_AUDIO_PERMISSIONS = new String[] {
        Manifest.permission.RECORD_AUDIO
    };

    static private final String[] mNotificationPermissions = { POST_NOTIFICATIONS };

    /**
     * isExternalStorageManager exists only from API 30, so older versions always report false
     * here.
     */
    static public boolean checkExtendedStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return false;
    }

    static public boolean checkFingerPrintPermissions(Context context) {
        boolean result = true;
        // Below API 23, permissions are granted at install time, so the check is skipped and
        // reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        }
        result = PermissionUtils.checkAppPermissions(FINGERPRINT_PERMISSIONS, context, false);
        return result;
    }

    static public boolean checkNotificationPermissions(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionUtils.checkAppPermissions(mNotificationPermissions, context, false);
        }
        return true;
    }

    static public boolean checkRecordAudioPermissions(Context context) {
        return PermissionUtils.checkAppPermissions(RECORD_AUDIO_PERMISSIONS, context, false);
    }

    static public boolean checkSmsPermissions(Context context) {
        return checkSmsPermissions(context, false);
    }

    static public boolean checkSmsPermissions(Context context, boolean showMessages) {
        return PermissionUtils.checkAppPermissions(SMS_PERMISSIONS, context, showMessages);
    }

    /**
     * The checks run newest version first. If the API 29 test came first, an API 33 device would
     * match it and be checked against the legacy storage permissions.
     */
    static public boolean checkStoragePermissions(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = PermissionUtils.checkAppPermissions(mStoragePermissions_33, context, false);
            return result;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = PermissionUtils.checkAppPermissions(mStoragePermissions, context, false);
            return result;
        }

        result = PermissionUtils.checkAppPermissions(mStoragePermissions_old, context, false);

        return result;
    }

    /**
     * Opens the system screen where the user grants all-files access for this package. Nothing is
     * returned, so a caller has to query checkExtendedStoragePermissions again afterwards. Below
     * API 30 it does nothing.
     */
    static public void requestExtendedStoragePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        };
    }

}
