/*
 * Lazily created singleton around a java.util.Timer that, once started, runs the access-state and
 * updates backend requests on the timer's own thread, first after 3 seconds and then every 3
 * minutes until stopped.
 */
package valnovex.phototracker;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.Utils;

public class  NetworkTimer {

    private static NetworkTimer mNetworkTimer;
    private static final int DELAY_INTERVAL = 3000;
    private static final int UPDATE_INTERVAL = 3 * 60 * 1000;

    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private OnTaskFinished mCallBack;

    private NetworkTimer(Context context) {
        mContext = context;
    }

    public static NetworkTimer get(Context context) {
        if(mNetworkTimer == null) {
            // Later calls get the same instance, which holds the context from the first call.
            mNetworkTimer = new NetworkTimer(context);
        }
        return mNetworkTimer;
    }

    public void startTimer(OnTaskFinished callBack) {
        // mTimer is not null, timer is working already
        if(!Utils.isNull(mTimer)) {
            return;
        }

        mCallBack = callBack;

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                RequestBackendHelper.requestAccessDeniedState(mContext, null);
                RequestBackendHelper.requestUpdates(mContext, mCallBack);
            }
        };
        // schedule() is fixed-delay, so a late run pushes later runs back instead of bunching
        // them.
        mTimer.schedule(mTimerTask, DELAY_INTERVAL, UPDATE_INTERVAL);
    }

    public void stopTimer() {
        if(!Utils.isNull(mTimer)) {
            mTimer.cancel();
        }
        // A cancelled Timer cannot be scheduled again, so clearing it lets the next startTimer
        // build a fresh one.
        mTimer = null;
    }

}
