/*
 * Fetches one track from the backend by its UUID in doInBackground and reports it through
 * OnTaskFinished in onPostExecute. The two steps share only mTrack and mErrorDescription, so the
 * callback gets either the track or the error message.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Downloads the server copy of one track (points, likes, comments, photo likes) and hands it to
 * the callback without storing it.
 */
public class SyncDownloadLiveTrackTask extends AsyncTaskRunner<Void> {

    public interface OnTaskFinished {
        void onTaskCompleted(Track track);
        void onTaskFailed(String error);
    }

    private UUID mTrackUUID;
    private Context mContext;
    private OnTaskFinished mCallback;
    private Track mTrack;
    private String mErrorDescription;

    public SyncDownloadLiveTrackTask(UUID trackUUID, Context context, OnTaskFinished callback) {
        mTrackUUID = trackUUID;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reset first so that a run without an exception counts as success, because onPostExecute
        // treats a blank message as success.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            mTrack = PhotoTrackerBackend.getTrack(mTrackUUID, mContext);
        } catch (BackendException e) {
            // If the exception's message is null or blank, this is reported as success, with
            // mTrack left as it was (null on a first run).
            mErrorDescription = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // With no callback the result is dropped.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            mCallback.onTaskCompleted(mTrack);
        }
    }
}
