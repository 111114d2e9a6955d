/*
 * Starts a sync only when the device is online, by launching a SyncUploadTask with the
 * force-reload flag and the callback. When offline it shows a no-connection message box instead.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.MessageUtils;

public class Sync  {

    public static final String TAG = "Sync";

    private Context mContext;
    private boolean mForceReload;
    OnTaskFinished mCallback;

    public Sync(Context context, OnTaskFinished callback) {
        mContext = context;
        // The two-argument constructor never forces a reload.
        mForceReload = false;
        mCallback = callback;
    }

    public Sync(Context context, boolean forceReload, OnTaskFinished callback) {
        mContext = context;
        mForceReload = forceReload;
        mCallback = callback;
    }

    private Context getContext() {
        return mContext;
    }

    public void run() {
        if (!ConnectivityStatus.isConnected(getContext())) {
            // When offline, no task is started and the callback is never invoked.
            MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, getContext());
        } else {
            new SyncUploadTask(mForceReload, getContext(), mCallback).executeAsync();
        }
    }

}
