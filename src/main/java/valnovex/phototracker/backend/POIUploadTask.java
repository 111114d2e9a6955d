/*
 * Uploads one point of interest for the current user as a background task and keeps the user
 * informed through notifications. onPreExecute shows the upload notification, and doInBackground
 * either finishes it after a successful upload or records an error and posts an error
 * notification. onPostExecute then reports through OnFinished, and the choice of callback depends
 * only on whether mErrorDescription is non-blank. Errors travel from the worker step to the
 * completion step through that field.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.POIUploadNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class POIUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "POIUploadTask";

    private Context mContext;
    OnFinished mCallback;
    POI mPOI;
    /**
     * An empty value means no error; any non-blank text marks the run as failed.
     */
    String mErrorDescription = "";

    public POIUploadTask(POI poi,
                         Context context,
                         OnFinished callback) {

        mPOI = poi;
        mContext = context;
        mCallback = callback;
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String description) {
        mErrorDescription = description;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reset at the start so that only a failure from this run can trigger onFailed.
        mErrorDescription = StringUtils.EMPTY_STRING;

        try {
            // With no access token, nothing is uploaded, the upload notification is finished and
            // an error is set, so onFailed fires.
            if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
                POIUploadNotification.get(mContext).notifyFinish();
                setErrorDescription(mContext.getResources().getString(R.string.backend_upload_error_title));
                return null;
            }

            // On success the upload notification is finished; on either exception path below it is
            // not, and an error notification is posted instead.
            PhotoTrackerBackend.uploadPOI(mPOI, CurrentUser.get(mContext).getCurrentUser(),  mContext);
            POIUploadNotification.get(mContext).notifyFinish();
        } catch (PhotoTrackerException error) {
            // Backend errors are formatted by PhotoTrackerException to include the server's code
            // and description, when the exception holds a response.
            setErrorDescription(error.getResponseErrorMessage(mContext));
            ErrorNotification.get(mContext).notify(getErrorDescription(),
                    mContext.getResources().getString(R.string.backend_upload_error_title));
        } catch (Exception error) {
            // For any other exception, toString gives the exception class name together with its
            // message.
            setErrorDescription(error.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(),
                    mContext.getResources().getString(R.string.backend_upload_error_title));
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The upload notification is shown before the background work begins.
        POIUploadNotification.get(mContext).notify(null);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute() {
        if (Utils.isNull(mCallback)) {
            return;
        }

        if (isErrorHappenned()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            // On success the callback receives the same POI object that was passed to the
            // constructor.
            mCallback.onCompleted(mPOI);
        }
    }

    /**
     * Exactly one of these methods is called per run, and only when a callback was supplied.
     */
    public interface OnFinished {
        public void onCompleted(POI poi);
        public void onFailed(String errorDescription);
    }

}
