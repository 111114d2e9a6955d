/*
 * Detects settings that can stop location tracking: location services off, foreground or
 * background location permission missing, battery optimization applied to the app, and unused-app
 * restrictions left on. The deprecated check evaluates all of them on the calling thread and
 * blocks on a future for the last; the callback path runs the quick checks inline and moves only
 * the future-based check to a new thread. Other methods open the matching system settings screens.
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class IssuesHelper {

    private static final String TAG = "IssuesHelper";

    public interface OnCompleted {
        void onCompleted(boolean isIssues);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if( Utils.isNull(context) ) {
            // A null context counts as exempt, so it never reports an issue here.
            return true;
        }

        PowerManager powerManger = (PowerManager) context.getSystemService(context.POWER_SERVICE);

        // The query exists only from API 23, so older devices count as exempt.
        return  ( Build.VERSION.SDK_INT >= 23 ) ?
                powerManger.isIgnoringBatteryOptimizations( context.getPackageName() ) :
                true;
    }

    @Deprecated
    public static boolean isIssuesExist(Context context) {
        if( Utils.isNull(context) ) {
            return false;
        }

        // The single & makes both permission checks run even when the first fails, while || stops
        // at the first issue found; reaching the last term blocks on a future.
        return  ( !TrackerLocationServicesHelper.checkLocationServices(context, true) )
                ||
                !( PermissionsLocationHelper.checkLocationPermissionsSilent(context) & PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(context) )
                ||
                !isIgnoringBatteryOptimizations(context)
                ||
                !isPermissionRemovalOptionDisabled(context);
    }

    public static boolean isPermissionRemovalOptionDisabled(Context context) {
        boolean result = false;
        try {
            ListenableFuture<Integer> future =
                PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
            // Blocks until the status is known; any exception leaves result false, which callers
            // treat as an issue.
            int status = future.get();
            // No default: the statuses meaning restrictions are on leave result false.
            switch (status) {
                case UnusedAppRestrictionsConstants.ERROR:
                case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
                case UnusedAppRestrictionsConstants.DISABLED:
                    result = true;
            }

        }
        catch (Exception e) {
            Log.e(TAG, "isPermissionRemovalOptionDisabled: " + e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
        return  result;
    }

    public static void startAppSettingsDialog(Context context) {
        if( Utils.isNull(context) ) {
            return;
        }

        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null) );
        UIUtils.startActivityNewTask(intent, context);
    }

    public static void startIsIssuesExist(Context context, OnCompleted callback) {
        // Returns without ever calling back when context or callback is null.
        if( Utils.isNullVarArgs(context, callback) ) {
            return;
        }
        if (     ( !TrackerLocationServicesHelper.checkLocationServices(context, true) )
             ||
                 !( PermissionsLocationHelper.checkLocationPermissionsSilent(context) & PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(context) )
             ||
                 !isIgnoringBatteryOptimizations(context)
        ) {
            // Here the callback runs on the caller's thread, but after the fallback it runs on a
            // new background thread, so callers must not assume either.
            callback.onCompleted( true );
        }
        else {
            startIsPermissionRemovalOptionDisabled(context, callback);
        }
    }

    public static void startIsPermissionRemovalOptionDisabled(Context context, OnCompleted callback) {
        if( Utils.isNullVarArgs(context, callback) ) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Negated: restrictions off means no issue, so false.
                callback.onCompleted( ! isPermissionRemovalOptionDisabled(context) );
            }
        }).start();
    }

    public static void startSystemGPSSettingsDialog(Context context) {
        if( Utils.isNull(context) ) {
            return;
        }

        Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        UIUtils.startActivityNewTask(intent, context);
    }

    public void startRequestIgnoreBatteryOptimizationDialog(Context context) {
        if( Utils.isNull(context) ) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI names this app; Android requires the
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in the manifest for this action.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        UIUtils.startActivityNewTask(intent, context);
    }

}
