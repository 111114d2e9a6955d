/*
 * Static helpers for screens: one opens the web page of the pro edition, and the other fills an
 * ImageView with the current user's avatar.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RuStoreUtils;
import valnovex.phototracker.utils.Utils;

public class TravelTrackerHelper {

	public static final String PACKAGE_NAME_PRO = "valnovex.phototracker.pro";
	public static final String PACKAGE_NAME_FREE = "valnovex.phototracker";

	public static void goToProVersion( final Activity activity ) {
		if (Utils.isNull( activity )) { return; }
		// The app_huawei_pro_link is used only when neither the build flag nor the installed
		// version marks a RuStore copy; if either check is true, the RuStore link is opened.
		if (!RuStoreUtils.isRuStoreBuild() && !ProtectUtils.isRUStoreVersion( activity )) {
			ProtectUtils.startWebLinkNoException( activity.getString( R.string.app_huawei_pro_link ), activity );
		}
		else {
			ProtectUtils.startWebLinkNoException( activity.getString( R.string.app_rustore_pro_link ), activity );
		}
	}

	public static void updateCurrentUserAvatar( final ImageView imageView, final Context context ) {
		if (Utils.isNull( imageView )) { return; }
		if (Utils.isNull( context )) { return; }
		// Falls back to the bundled ic_avatar image when no avatar bitmap is stored for the
		// current user.
		Bitmap avatar = CurrentUser.get( context ).getCurrentUserAvatarBitmap();
		if (Utils.isNull( avatar )) {
			imageView.setImageResource(R.mipmap.ic_avatar);
		}
		else {
			imageView.setImageBitmap(avatar);
		}
	}

}
