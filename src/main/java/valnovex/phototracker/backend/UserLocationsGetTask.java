/*
 * Fetches the current user's remote locations in an asynchronous task and hands the list, or an
 * error text, to OnFinished. doInBackground skips the request when no access token is stored. A
 * BackendException that reports missing access also sets the need-to-re-login flag in Settings.
 * onPostExecute calls onFailed when the error text is non-blank and otherwise calls onCompleted
 * with whatever list was fetched.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserLocationsGetTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "UserLocationStopTask";

    public interface OnFinished {
        public void onCompleted(List<UserLocation> userLocations);
        public void onFailed(String errorDescription);
    }

    /**
     * Stays null when no request was made or the request threw.
     */
    private List<UserLocation> mUserLocations;

    private String mErrorDescription = "";

    private Context mContext;
    private OnFinished mCallback;

    public UserLocationsGetTask(Context context, OnFinished callback) {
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
        // With no token, the error stays empty and mUserLocations stays null, so onCompleted is
        // called with null.
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) // no login
            return null;

        mErrorDescription = StringUtils.EMPTY_STRING;
        try {

            mUserLocations = PhotoTrackerBackend.getRemoteUserLocations(CurrentUser.get(mContext)
                    .getCurrentUser(), mContext);

        } catch (BackendException e) {
            // Flags a re-login for a later step to act on. The error text is still reported below.
            if (e.isUserNoAccess())
                Settings.get(mContext).setNeedToReLogin(true);
            // This branch has no toString fallback, so a BackendException with a blank message
            // leaves the error empty and is handled as a success.
            setErrorDescription(e.getMessage());
        } catch (Exception e) {
            // Uses the toString of the exception when there is no message, so the failure is still
            // detected.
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

        // Without a callback the result is not delivered anywhere.
        if (Utils.isNull(mCallback)) return;

        if (isErrorHappened())
            mCallback.onFailed(getErrorDescription());
        else
            mCallback.onCompleted(mUserLocations);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
