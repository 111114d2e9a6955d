package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.Permissions;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * True when every permission is granted. Silent: the missing ones are only logged; otherwise,
     * on an Activity, the missing ones are requested (the answer goes to its onRequestPermissionsResult).
     */
    public static boolean checkAppPermissions(String[] permissions, Context context, boolean silent) {
        if (Utils.isNullVarArgs(permissions, context)) {
            return false;
        }
        boolean result = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                Log.i(TAG, "checkAppPermissions: not granted: " + permission);
            }
        }
        if (!result && !silent && context instanceof Activity) {
            new Permissions((Activity) context).requestPermissions(permissions);
        }
        return result;
    }
}
