/*
 * Uploads one UserLocation for the current user in an asynchronous task and reports the outcome
 * through OnFinished. doInBackground skips the request when no access token is stored and
 * otherwise captures any exception as text in mErrorDescription. onPostExecute then calls onFailed
 * with that text, or onCompleted with the same location object passed to the constructor.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserLocationUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "UserLocationUploadTask";

    public interface OnFinished {
        public void onCompleted(UserLocation userLocation);
        public void onFailed(String errorDescription);
    }

    /**
     * Empty or blank means no error, and any other text is treated as a failure.
     */
    private String mErrorDescription = "";

    private Context mContext;
    private OnFinished mCallback;
    private UserLocation mUserLocation;

    public UserLocationUploadTask(UserLocation userLocation, Context context, OnFinished callback) {
        mUserLocation = userLocation;
        mContext = context;
        mCallback = callback;
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // When no token is stored, nothing is uploaded and the error stays empty, so the callback
        // still receives onCompleted with the unsent location.
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) // no login
            return null;

        mErrorDescription = StringUtils.EMPTY_STRING;
        try {

            PhotoTrackerBackend.uploadUserLocation(mUserLocation, CurrentUser.get(mContext).getCurrentUser(), mContext);

        } catch (Exception e) {
            // Uses the message, or the toString of the exception when the message is blank, so
            // that any failure yields non-blank text.
            setErrorDescription(StringUtils.isNullOrBlank(e.getMessage()) ? e.toString() : e.getMessage());
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute() {

        // Without a callback there is nothing to report to.
        if (Utils.isNull(mCallback)) return;

        if (isErrorHappened())
            mCallback.onFailed(getErrorDescription());
        else
            mCallback.onCompleted(mUserLocation);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
