package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;

public class POIUtils {

    private static final String TAG = "POIUtils";

    /**
     * The backend's page of one POI; the app opens such links in POIListActivity (query poi_uuid).
     */
    private static final String URL_POI = "https://www.backend-host.example/poi";

    /**
     * A POI without an owner was made on this device before signing in and counts as the user's
     * own, as in POIDbHelper.getMyPOIs. Otherwise only the owner may edit it.
     */
    public static boolean isCurrentUserCanEditPOI(final POI poi, final Context context) {
        if(Utils.isNullVarArgs(poi, context)) return false;
        if(Utils.isNull(poi.getUserUUID())) return true;
        User currentUser = CurrentUser.get(context).getCurrentUser();
        return !Utils.isNull(currentUser) && poi.getUserUUID().equals(currentUser.getUUID());
    }

    public static void sharePOI(final POI poi, final Context context) {
        if(Utils.isNull(poi) ||
                Utils.isNull(context)) return;
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, poi.getDescription());
            intent.putExtra(Intent.EXTRA_TEXT,
                    URL_POI + "?poi_uuid=" + Uri.encode(poi.getUUID().toString()));
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_title)));
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    public static void updateMyPOIListCounterSetting(final Context context) {
        if(Utils.isNull(context))
            return;
        // The stored badge value becomes the seen count of the list.
        long counter = Settings.get(context).getBadgeMyPOIsCounter();
        long counterNew = POIDbHelper.get(context).getMyPOIsCount(counter);
        Settings.get(context).setBadgeMyPOIsCounter(counterNew);
    }

    public static void updateFriendPOIListCounterSetting(final Context context) {
        if(Utils.isNull(context))
            return;
        long counter = Settings.get(context).getBadgeFriendPOIsCounter();
        long counterNew = POIDbHelper.get(context).getFriendPOIsCount(counter);
        Settings.get(context).setBadgeFriendPOIsCounter(counterNew);
    }
}
