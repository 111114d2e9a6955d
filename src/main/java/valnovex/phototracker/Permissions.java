/*
 * Checks runtime permissions against the wrapped Activity and asks the user for them, sending a
 * request only when some given permission is not granted.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    /**
     * Request code sent with every request, so the Activity's result callback can match the
     * answer.
     */
    public static final int PERMISSIONS_REQUEST = 1;

    Activity mActivity;

    public Permissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Stops at the first missing permission; an empty array returns true.
     */
    public boolean hasPermissions(@NonNull String[] permissions) {
        boolean result = true;
        for(String permission : permissions) {
            result = hasPermisson(permission);
            if(!result)
                return false;
        }
        return result;
    }

    public void requestPermissions(@NonNull String[] permissions) {

        // Asks for the whole array, including permissions already granted.
        if(!hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(mActivity, permissions, PERMISSIONS_REQUEST);
        }
    }

    private boolean hasPermisson(@NonNull String permission) {

        return (ContextCompat.checkSelfPermission(mActivity, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

}
