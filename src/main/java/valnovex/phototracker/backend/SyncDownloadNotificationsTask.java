/*
 * Downloads the current user's notifications, inserts each one into the local notification table
 * and reports the outcome through the shared OnTaskFinished callback. doInBackground records only
 * an error string, and onPostExecute turns it into onTaskFailed, or into onTaskCompleted(null)
 * when it is blank.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Stores the notifications the server made for the current user, then calls back.
 */
public class SyncDownloadNotificationsTask extends AsyncTaskRunner<Void> {

    private Context mContext;
    private OnTaskFinished mCallback;
    private String mErrorDescription;

    public SyncDownloadNotificationsTask(Context context, OnTaskFinished callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // The list is fetched before the loop starts, so a failing backend call inserts
            // nothing.
            for (Notification notification : PhotoTrackerBackend.getNotifications(mContext)) {
                NotificationDbHelper.get(mContext).insert(notification);
            }
        } catch (BackendException e) {
            // A no-access error also flags the settings so the user is asked to log in again, and
            // the message is still reported as a failure.
            if (e.isUserNoAccess()) {
                Settings.get(mContext).setNeedToReLogin(true);
            }
            mErrorDescription = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            // Success carries no data because the result is already in the notification table.
            mCallback.onTaskCompleted(null);
        }
    }
}
