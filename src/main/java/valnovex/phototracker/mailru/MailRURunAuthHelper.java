package valnovex.phototracker.mailru;

import android.app.Activity;

import valnovex.phototracker.utils.Utils;

/**
 * Starts the Mail.ru sign-in; the refresh token and uid come back to the activity as result 200.
 */
public class MailRURunAuthHelper {

    public static void run(Activity activity) {
        if (Utils.isNull(activity)) return;
        activity.startActivityForResult(OAuth2ActivityMailRU.newIntent(activity), 200);
    }
}
