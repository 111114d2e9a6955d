/*
 * Asks the server in the background whether access is denied, writes the answer into Settings,
 * then reports the failure text or a null completion to the callback.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Reads from the server whether the current user is denied access to the app and keeps the
 * answer in Settings.
 */
public class SyncDownloadAccessDeniedStateTask extends AsyncTaskRunner<Void> {

    private Context mContext;
    private OnTaskFinished mCallback;
    private String mErrorDescription;

    public SyncDownloadAccessDeniedStateTask(Context context, OnTaskFinished callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Settings is written only after a successful answer, so on failure the previously
            // stored state stays.
            Settings.get(mContext).setAccessDenied(PhotoTrackerBackend.isAccessDenied(mContext));
        } catch (BackendException e) {
            // Here a no-access error only becomes the failure text, and the re-login flag is not
            // touched.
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
            // There is no result object, so completion passes null.
            mCallback.onTaskCompleted(null);
        }
    }
}
