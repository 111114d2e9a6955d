/*
 * Builds and refreshes the extra-info record kept on a user: a new record starts from the empty
 * template and then gets the build's pro flag, installer package name and app version.
 */
package valnovex.phototracker.others;

import android.content.Context;

import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.EnvironmentUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.Utils;

public class UserAddInfoHelper {

    public static UserAddInfo getInitUserAddInfo(Context context) {
        UserAddInfo result = new UserAddInfo(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE);
        updateApplicationInfo(result, context);
        return result;
    }

    /**
     * Does nothing when either argument is null; otherwise it overwrites only these three build
     * fields and leaves every other field of the record as it was.
     */
    public static void updateApplicationInfo(UserAddInfo userAddInfo, Context context) {
        if( Utils.isNull(userAddInfo) || Utils.isNull(context) ) {
            return;
        }
        userAddInfo.setProVersion(ProtectUtils.isProVersion());
        userAddInfo.setInstallerPackageName(ProtectUtils.getInstallerPackageName(context));
        userAddInfo.setAppVersion(EnvironmentUtils.getAppVersion(context));
    }

}
