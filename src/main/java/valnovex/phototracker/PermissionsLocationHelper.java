/*
 * Checks foreground (fine and coarse) and background location permissions. The Activity variants
 * first call checkAppPermissions with true. If that fails, they show an explanation dialog, and
 * only its OK button calls checkAppPermissions again with false. They return false meanwhile, so
 * any grant shows up only on a later check. The silent variants make just the first call.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.PermissionUtils;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static valnovex.phototracker.utils.Utils.isNull;

public class PermissionsLocationHelper {

    private static final String[] mLocationPermissions = { ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION };

    private static final String[] mBackgroundLocationPermissions = { ACCESS_BACKGROUND_LOCATION };

    public static boolean checkBackgroundLocationPermissions(Activity context) {
        // Background location is a separate permission only from API 29, so older versions report
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;

        return checkLocationPermissionsWithAdditionalPromptMessage(mBackgroundLocationPermissions, context);
    }

    public static boolean checkBackgroundLocationPermissionsSilent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return PermissionUtils.checkAppPermissions(mBackgroundLocationPermissions, context, true);
    }

    public static boolean checkLocationPermissions(Activity context) {
        return checkLocationPermissionsWithAdditionalPromptMessage(mLocationPermissions, context);
    }

    public static boolean checkLocationPermissionsSilent(Context context) {
        return PermissionUtils.checkAppPermissions(mLocationPermissions, context, true);
    }

    private static boolean checkLocationPermissionsWithAdditionalPromptMessage(final String[] permissionsArray,
                                                                               final Activity context) {
        // A null or finishing Activity cannot host the explanation dialog, so it reports false
        // without checking anything.
        if (isNull(context) || context.isFinishing() ) return false;

        if (PermissionUtils.checkAppPermissions(permissionsArray, context, true)) return true;

        // explain the reason first, then request the permissions
        MessageUtils.showMessageBox(R.string.google_shit_policy_title,
               R.string.google_shit_policy_message,
               R.string.google_shit_policy_ok,
               android.R.string.cancel,
               R.drawable.ic_location,
               context,
               new MessageUtils.onDialogFinished() {
                   @Override public void onOKPressed(String value) {
                       PermissionUtils.checkAppPermissions(permissionsArray, context, false);
                   }
                    @Override public void onCancelPressed() {
                    }
               });
        // Also reached when the dialog has just been shown. The user's choice is not known yet, so
        // the caller sees false.
        return false;
    }

}
