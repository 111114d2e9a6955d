/*
 * Fetches the photo likes of one track off the main thread and hands the list, or the error text,
 * to the callback once finished. When the backend reports that the user has no access, the
 * re-login flag in Settings is set as well.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Reads the photo likes of one track from the server; storing them is the caller's job.
 */
public class GetPhotoLikesTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private Context mContext;
    private OnTaskFinished mCallback;
    private List<TrackPhotoLike> mTrackPhotoLikes;
    private String mErrorDescription;

    public GetPhotoLikesTask(Track track, Context context, OnTaskFinished callback) {
        mTrack = track;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared before the call; onPostExecute treats a blank description as success.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Passing null for the user drops that filter from the URL, so all photo likes of the
            // track are asked for.
            mTrackPhotoLikes = PhotoTrackerBackend.getPhotoLikes(null, mTrack.getUUID(), mContext);
        } catch (BackendException e) {
            if (e.isUserNoAccess()) {
                Settings.get(mContext).setNeedToReLogin(true);
            }
            mErrorDescription = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // No callback means nobody is told; the fetched list is discarded.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            mCallback.onTaskGetPhotoLikesCompleted(mTrackPhotoLikes);
        }
    }
}
