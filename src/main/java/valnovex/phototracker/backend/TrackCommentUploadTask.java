/*
 * Uploads one track comment for the current user off the main thread and reports the outcome to an
 * OnFinished callback. doInBackground records any failure as text in mErrorDescription.
 * onPostExecute treats non-blank text as failure and blank text as success.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackCommentUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "TrackCommentUploadTask";

    private TrackComment mTrackComment;

    // Error description
    private String mErrorDescription = "";

    private OnFinished mCallback;

    private Context mContext;

    public TrackCommentUploadTask(TrackComment trackComment, Context context, OnFinished callback) {
        mTrackComment = trackComment;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Without an access token nothing is sent and an error is set, so onPostExecute reports
        // onFailed.
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
            setErrorDescription(mContext.getResources().getString(R.string.backend_upload_error_title));
            return null;
        }

        // Cleared just before the upload, so only this attempt's error decides the outcome.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            PhotoTrackerBackend.uploadTrackComment(mTrackComment, CurrentUser.get(mContext).getCurrentUser(), mContext);
        } catch (Exception e) {
            // Failure is detected only by a non-blank message. An exception with a null or blank
            // message is described by its exception text instead.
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
        // Without a callback the outcome is discarded, although the upload has already run.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (isErrorHappenned()) {
            if (!Utils.isNull(mCallback)) {
                mCallback.onFailed(getErrorDescription());
            }
        } else {
            if (!Utils.isNull(mCallback)) {
                mCallback.onCompleted(mTrackComment);
            }
        }
    }

    /**
     * Blank counts as success, so empty or whitespace error text is reported as completion.
     */
    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    /**
     * Receives the same comment object on success, or the error text on failure.
     */
    public interface OnFinished {
        void onCompleted(TrackComment trackComment);
        void onFailed(String message);
    }
}
