/*
 * Builds a plain-text block from the current user, a few Settings values and the battery
 * optimization state; every line starts with a newline and a dashed line closes it.
 */
package valnovex.phototracker;

import android.content.Context;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The user and the recording settings appended to e-mails sent to the developer, after the device
 * details of EMailUtils.
 */
public class EMailTrackUtils {

    /**
     * A null context gives an empty string, since neither the user nor the settings can be read.
     */
    public static String getEMailSuffix(Context context) {
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        User user = CurrentUser.get(context).getCurrentUser();
        Settings settings = Settings.get(context);
        // With no signed-in user the User line is left out but the settings lines still follow, so
        // the block then begins with the newline before Map engine.
        return (Utils.isNull(user) ? StringUtils.EMPTY_STRING :
                "\nUser: " + user.getNameCoalesce() + " (" + user.getUUID() + ")") +
                "\nMap engine: " + settings.getMapEngine() +
                "\nMap layer: " + settings.getOpenStreetMapLayer() +
                "\nGPS provider: " + settings.getGPSProvider() +
                "\nLocation manager new method: " + settings.isLocationManagerNewMethod() +
                "\nOn location changed: " + settings.isOnLocationChanged() +
                "\nIgnoring battery optimizations: " + IssuesHelper.isIgnoringBatteryOptimizations(context) +
                "\n-----------------------------------------------------------";
    }
}
