/*
 * Answers whether the device has a connected active network, and can show a no-connection message
 * box when it does not.
 */
package valnovex.phototracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Is the device online?
 */
public class ConnectivityStatus {

    /**
     * Returns false on a null context, a missing ConnectivityManager or no active network; only a
     * connected active network gives true.
     */
    public static boolean isConnected(Context context) {
        if (Utils.isNull(context)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Utils.isNull(manager)) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return !Utils.isNull(networkInfo) && networkInfo.isConnected();
    }

    /** As isConnected; when offline, tells the user so. */
    public static boolean isConnectedWithMessage(Context context) {
        boolean connected = isConnected(context);
        // No message without a context, since the box needs one to show.
        if (!connected && !Utils.isNull(context)) {
            MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, context);
        }
        return connected;
    }
}
