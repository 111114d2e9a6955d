/*
 * Uploads a user avatar to the backend in an asynchronous task and reports the result through an
 * OnUserOperationCompleted callback. change() starts a new AsyncUserAvatarUpload, which reads the
 * avatar, silent flag, activity and callback from the outer fields. onPreExecute clears the error
 * and may show a spinner, doInBackground performs the upload, and onPostExecute stops the spinner
 * and picks the success or failure callback.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserAvatarOperation {

    public static final String TAG = "UserAvatarOperation";

    private Activity mActivity;
    private Context mContext;
    private OnUserOperationCompleted mCallback;
    private boolean mSilentMode;
    private UserAvatar mUserAvatar;

    public UserAvatarOperation(UserAvatar userAvatar, boolean silentMode, Context context, Activity activity, OnUserOperationCompleted callback) {
        mUserAvatar = userAvatar;
        mSilentMode = silentMode;
        mContext = context;
        mActivity = activity;
        mCallback = callback;
    }

    private class AsyncUserAvatarUpload extends AsyncTaskRunner<Void> {

        private String mErrorMessage;
        private SpinnerProgress mSpinnerProgress;

        /**
         * Success or failure is recorded in mErrorMessage. For a failure it holds the exception
         * message, or the exception's toString when that message is null or blank, so the text is
         * never blank after a failure.
         */
        private boolean doWork(UserAvatar userAvatar) {
            try {
                PhotoTrackerBackend.uploadUserAvatar(userAvatar, CurrentUser.get(mContext).getCurrentUser(), mContext);
                return true;
            } catch (Exception e) {
                mErrorMessage = StringUtils.isNullOrBlank(e.getMessage()) ? e.toString() : e.getMessage();
                return false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            doWork(mUserAvatar);
            return null;
        }

        @Override
        protected void onPostExecute() {

            try {
                // The spinner exists only under the same condition that created it in
                // onPreExecute. Any exception from stopping it is swallowed so that the callback
                // below still runs.
                if (!mSilentMode && !Utils.isNull(mActivity))
                    mSpinnerProgress.stop();
            } catch (Exception e) {
            }

            // On success the callback gets the current user read again from CurrentUser, not the
            // avatar that was uploaded.
            if (StringUtils.isNullOrBlank(mErrorMessage))
                mCallback.onTaskCompleted(CurrentUser.get(mContext).getCurrentUser());
            else
                mCallback.onTaskFailed(mErrorMessage);

        }

        @Override
        protected void onPreExecute() {

            // Cleared before each run, so a blank message at the end means the upload did not
            // throw.
            mErrorMessage = null;
            if (!mSilentMode && !Utils.isNull(mActivity))
                mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, mActivity);
        }
    }

    private void runTask() {
        new AsyncUserAvatarUpload().executeAsync();
    }

    public void change() {
        runTask();
    }

}
