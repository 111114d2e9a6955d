/*
 * Uploads one track to the backend off the main thread and shows a track upload notification while
 * it runs. A failure is stored as text in mErrorDescription and is also raised as an error
 * notification. onPostExecute then calls onFailed for non-blank text, or onCompleted with the same
 * track otherwise.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.TrackUploadNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "TrackUploadTask";

    Track mTrack;

    // Error description
    String mErrorDescription = "";

    OnFinished mCallback;

    private Context mContext;

    public TrackUploadTask(Track track, Context context, OnFinished callback) {
        mTrack = track;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Opens the upload notification before the background work; doInBackground closes it.
        TrackUploadNotification.get(mContext).notify(null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared first, so empty text after the try means the upload returned without an
        // exception.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Without an access token the upload notification is finished and the callback gets onFailed.
            if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
                TrackUploadNotification.get(mContext).notifyFinish();
                setErrorDescription(mContext.getResources().getString(R.string.backend_upload_error_title));
                return null;
            }
            PhotoTrackerBackend.uploadTrack(mTrack, CurrentUser.get(mContext).getCurrentUser(), mContext);
            // The notification is finished after a successful upload or a missing access token.
            TrackUploadNotification.get(mContext).notifyFinish();
        } catch (PhotoTrackerException e) {
            // Backend errors use the message taken from the response. Other exceptions use
            // toString, which includes the class name and so is never blank.
            setErrorDescription(e.getResponseErrorMessage(mContext));
            // The upload error title goes with the description into the error notification, so the
            // failure is visible even when no callback is set.
            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.backend_upload_error_title));
        } catch (Exception e) {
            setErrorDescription(e.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.backend_upload_error_title));
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute() {
        // With no callback, the result is dropped.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (isErrorHappenned()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            // Returns the same Track instance given to the constructor; SyncUploadTask marks that
            // instance synced.
            mCallback.onCompleted(mTrack);
        }
    }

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
     * onCompleted receives the uploaded track; onFailed receives the stored error text.
     */
    public interface OnFinished {
        void onCompleted(Track track);
        void onFailed(String message);
    }
}
