package valnovex.phototracker.googlephotos;

import android.app.Activity;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.Utils;

/**
 * Starts the Google Photos sign-in: the old refresh token is revoked first, then Google's consent page
 * opens; the authorisation code comes back to the activity as result 300.
 */
public class GooglePhotosRunAuthHelper {

    public static void run(final Activity activity) {
        if (Utils.isNull(activity)) return;
        User user = CurrentUser.get(activity).getCurrentUser();
        String oldRefreshToken = Utils.isNull(user) ? null : UserHelper.getGooglePhotosRefreshToken(user);
        new GooglePhotosRevokeTokenTask(oldRefreshToken, activity, () -> activity.runOnUiThread(() ->
                activity.startActivityForResult(OAuth2ActivityGooglePhotos.newIntent(activity), 300))).executeAsync();
    }
}
