/*
 * Opens the support-development screen that suits the store build. Versions that are not pro get
 * the get-pro dialog instead. With no connection, isConnectedWithMessage stops the flow before any
 * screen starts.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.Intent;

import valnovex.phototracker.activity.SupportDevelopmentActivity;
import valnovex.phototracker.activity.SupportDevelopmentHuaweiActivity;
import valnovex.phototracker.activity.SupportDevelopmentRuStoreActivity;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.HuaweiUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RuStoreUtils;

public class SupportDevelopmentHelper {

    // picks the support screen that matches the store build
    private static Class<?> getSupportActivityClass() {
        // RuStore is tested before Huawei, so a build reporting both gets the RuStore screen. Any
        // other build gets the default screen.
        if (RuStoreUtils.isRuStoreBuild()) {
            return SupportDevelopmentRuStoreActivity.class;
        } else
        if( HuaweiUtils.isHuaweiBuild() ) {
            return SupportDevelopmentHuaweiActivity.class;
        }
        return SupportDevelopmentActivity.class;
    }

    public static void showSupportDevelopmentDialog(Activity context) {
        showSupportDevelopmentDialog(getSupportActivityClass(), context);
    }

    private static void showSupportDevelopmentDialog(Class<?> activityClass, Activity context) {
        // The pro check runs before the connectivity check, so a version that is not pro sees the
        // get-pro dialog even when offline.
        if (!ProtectUtils.isProVersion()) {
            GetProVersionHelper.showDialog(context);
            return;
        }
        if (!ConnectivityStatus.isConnectedWithMessage(context)) return;
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent);
    }

}
