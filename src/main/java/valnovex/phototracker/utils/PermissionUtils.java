package valnovex.phototracker.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /** True when every permission is granted; with logDenied the missing ones are logged. */
    public static boolean checkAppPermissions(String[] permissions, Context context, boolean logDenied) {
        if (Utils.isNullVarArgs(permissions, context)) {
            return false;
        }
        boolean result = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                if (logDenied) {
                    Log.i(TAG, "checkAppPermissions: not granted: " + permission);
                }
            }
        }
        return result;
    }
}
