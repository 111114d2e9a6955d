/*
 * Broadcast receiver that, on each delivery, starts the shared network timer when the device is
 * connected and a current user exists, and stops it otherwise.
 */
package valnovex.phototracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.Utils;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * Stays null until setCallBack; since startTimer ignores calls while running, a callback set
     * later reaches only a timer started afterwards.
     */
    private OnTaskFinished mCallBack = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        User user = CurrentUser.get(context).getCurrentUser();

        if(ConnectivityStatus.isConnected(context) && !Utils.isNull(user) ) {
            NetworkTimer.get(context).startTimer(mCallBack);
        }
        else {
            NetworkTimer.get(context).stopTimer();
        }
    }

    public void setCallBack(OnTaskFinished callBack) {mCallBack = callBack;}
}
